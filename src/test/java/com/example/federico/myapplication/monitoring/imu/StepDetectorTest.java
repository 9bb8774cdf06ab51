package com.example.federico.myapplication.monitoring.imu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** The filter and the peak rules that the step count rests on. */
public class StepDetectorTest {

    @Test
    public void lowPassFilterMovesOneSmoothingthOfTheWayAndDropsTheFirstSample() {
        assertEquals(List.of(2.5, 4.375), StepDetector.lowPassFilter(List.of(0.0, 10.0, 10.0), 4));
        assertEquals(List.of(3.0, 1.0), StepDetector.lowPassFilter(List.of(5.0, 3.0, 1.0), 1));
    }

    @Test
    public void peaksMustRiseAboveTheHeightAndLieFartherApartThanTheDistance() {
        List<Double> signal = List.of(0.0, 2.0, 0.0, 3.0, 0.0, 0.0, 0.0, 0.5, 0.0, 2.0, 2.0, 0.0, 0.0, 0.0);
        // Peaks at 1, 3 (too close to 1, though higher), 7 (too low) and 9 (a plateau's first sample).
        assertEquals(2, StepDetector.getSteps(signal, 2, 1.0));
        assertEquals(3, StepDetector.getSteps(signal, 1, 1.0));
        assertEquals(4, StepDetector.getSteps(signal, 1, 0.1));
    }

    @Test
    public void aSignalShorterThanTwoDistancesHasNoSteps() {
        assertEquals(0, StepDetector.getSteps(List.of(0.0, 2.0, 0.0, 2.0, 0.0), 3, 1.0));
    }
}
