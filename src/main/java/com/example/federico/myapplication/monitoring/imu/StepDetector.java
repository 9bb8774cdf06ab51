package com.example.federico.myapplication.monitoring.imu;

import java.util.ArrayList;
import java.util.List;

public class StepDetector {


    /**
     * Performs a low pass filter
     *
     * @param signal    signal to be filtered
     * @param smoothing divisor applied to each step towards the current value
     * @return filtered signal, without the first sample
     */
    public static List<Double> lowPassFilter(List<Double> signal, double smoothing) {
        // Needs at least one sample; the output has one element fewer than the input. Each step
        // moves 1/smoothing of the way toward the sample: from 0 toward 10 with smoothing 4 gives
        // 2.5. A smoothing of 1 copies the input.
        List<Double> filtered = new ArrayList();
        double value = signal.get(0);
        for (int i = 1; i < signal.size(); i++) {


            double currentValue = signal.get(i);
            value += (currentValue - value) / smoothing;
            filtered.add(value);
        }
        return filtered;
    }


    /**
     * Peak detection
     *
     * @param signal Signal to be used for peaks detection
     * @param mpd    minimum peak distance
     * @param mph    minimum peak height
     * @return number of detected peaks
     */
    public static int getSteps(List<Double> signal, int mpd, double mph) {
        // Counts samples above mph that rise from the previous sample and do not rise into the
        // next one. Each counted peak must lie more than mpd samples after the last counted peak.
        // Signals shorter than 2*mpd give 0.
        int sigLength = signal.size();
        if (sigLength < (mpd * 2))
            return 0;

        List<Double> _dx0 = new ArrayList();
        List<Double> _0dx = new ArrayList();
        //_0dx = [0, ...]
        _0dx.add(0.0);
        // _0dx[i] is the rise into sample i and _dx0[i] is the rise out of it. Both lists hold
        // sigLength-1 entries.
        for (int i = 1; i < sigLength - 1; i++) {
            _dx0.add(signal.get(i) - signal.get(i - 1));
            _0dx.add(signal.get(i) - signal.get(i - 1));
        }
        //_dx0 = [..., 0]
        _dx0.add(0.0);

        List<Integer> candidates = new ArrayList<>();
        for (int i = 1; i < sigLength - 2; i++) {
            if (signal.get(i) <= mph)
                continue;
            else if (!(_dx0.get(i) <= 0.0))
                continue;
            else if (!(_0dx.get(i) > 0.0))
                continue;
            else if (candidates.size() != 0) {
                int lastPeak = candidates.get(candidates.size() - 1);
                // A peak closer than mpd to the previous one is dropped, even if it is higher.
                if ((i - lastPeak) > mpd) {
                    candidates.add(i);
                }
            } else {
                candidates.add(i);
            }
        }
        return candidates.size();
    }
}
