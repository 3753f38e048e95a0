/*
 * Keeps one shared map of start times and one map of durations. start records the clock, stop
 * turns that start into a duration, and toString prints the durations. Every method locks the
 * instance, so steps can be timed from several threads.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures how long named steps take. toString lists the last duration of each stopped step, in
 * the order the steps were first stopped.
 */
public class PerfTracer {
    private static PerfTracer instance;

    private final Map<String, Long> startTimes = new HashMap<>();
    /**
     * LinkedHashMap keeps the order of first insertion; storing a step again replaces its value
     * without moving it.
     */
    private final Map<String, Long> durations = new LinkedHashMap<>();

    public static synchronized PerfTracer getInstance() {
        if (instance == null) {
            instance = new PerfTracer();
        }
        return instance;
    }

    public synchronized void start(String name) {
        // elapsedRealtime counts milliseconds and does not jump when the wall clock is set.
        // Starting a step that is already running resets its start.
        startTimes.put(name, SystemClock.elapsedRealtime());
    }

    /** A step that was not started is not measured. */
    public synchronized void stop(String name) {
        // The start is removed, so a second stop without a new start changes nothing.
        Long startTime = startTimes.remove(name);
        if (startTime != null) {
            // Example: a start at 1000 and a stop at 1250 give name=250ms.
            durations.put(name, SystemClock.elapsedRealtime() - startTime);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("PerfTracer:");
        for (Map.Entry<String, Long> entry : durations.entrySet()) {
            builder.append(' ').append(entry.getKey()).append('=').append(entry.getValue()).append("ms");
        }
        return builder.toString();
    }
}
