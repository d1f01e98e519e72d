/*
 * Measures elapsed time on the monotonic elapsedRealtime clock and renders it as a three-decimal
 * string in the chosen unit. The reported span is now minus startTime plus accumulated, and both
 * values can be read and replaced through the accessors.
 */
package com.weltaria.common.newstatistic;

import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Name: ElapsedTimer
 * Desc: 计时器
 */
class ElapsedTimer
{
    private long startTime; // in milliseconds, from SystemClock.elapsedRealtime()
    /**
     * Milliseconds added on top of the span since startTime when formatting.
     */
    private long accumulated;
    private final TimeUnit unit;

    ElapsedTimer(final TimeUnit unit)
    {
        this.startTime = SystemClock.elapsedRealtime();
        this.accumulated = 0;
        this.unit = unit;
    }

    long getAccumulated()
    {
        return this.accumulated;
    }

    long getStartTime()
    {
        return this.startTime;
    }

    void setAccumulated(final long value) {
        this.accumulated = value;
    }

    void setStartTime(final long value) {
        this.startTime = value;
    }

    String formatElapsed()
    {
        long elapsedMs = SystemClock.elapsedRealtime() - startTime + accumulated;

        try {
            // Negative spans and spans over one day (86,400,000 ms) are reported as "0" instead of
            // a value.
            if (elapsedMs < 0 || elapsedMs > 86400000)
            {
                return String.valueOf(0);
            }

            // Units other than the four handled below, such as MICROSECONDS, keep this value and
            // are formatted as raw milliseconds.
            float elapsedF = elapsedMs;

            if (unit == TimeUnit.MILLISECONDS)
            {
                elapsedF = elapsedMs;
            }
            else if (unit == TimeUnit.SECONDS)
            {
                elapsedF = elapsedMs / 1000.0f;
            }
            else if (unit == TimeUnit.MINUTES)
            {
                // For example, 90,000 ms gives 90.0 seconds and then 1.500 minutes.
                elapsedF = elapsedMs / 1000.0f;
                elapsedF = elapsedF / 60;
            }
            else if (unit == TimeUnit.HOURS)
            {
                elapsedF = elapsedMs / 1000.0f;
                elapsedF = elapsedF / 60;
                elapsedF = elapsedF / 60;
            }

            if (elapsedF < 0.0)
            {
                return String.valueOf(0);
            }

            // Locale.CHINA gives a dot decimal separator; 1500 ms in SECONDS formats as "1.500".
            return String.format(Locale.CHINA, "%.3f", elapsedF);
        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(0);
        }
    }
}
