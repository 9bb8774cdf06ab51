/*
 * Empty class in the monitoring package, with no fields or methods.
 */
package com.example.federico.myapplication.monitoring;

public class StepCounterSensorListener {
}
