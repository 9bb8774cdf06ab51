// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        Linear
    }
}
