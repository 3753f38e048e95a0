/*
 * An immutable value holding one frame's exposure settings; isValid tells whether they are
 * complete enough to reuse.
 */
package com.camera.core.sensor;

/**
 * The exposure a camera frame was taken with: exposure time and frame duration in nanoseconds and
 * the sensitivity (ISO). Loading it back into the camera repeats that exposure.
 */
public class SensorState {
    /**
     * The fields are boxed, so null means the value was not measured.
     */
    private final Long exposureTime;
    private final Integer sensitivity;
    private final Long frameDuration;

    /** An empty state: nothing measured yet. */
    public SensorState() {
        // A state built here is never valid.
        this(null, null, null);
    }

    public SensorState(Long exposureTime, Integer sensitivity, Long frameDuration) {
        this.exposureTime = exposureTime;
        this.sensitivity = sensitivity;
        this.frameDuration = frameDuration;
    }

    /** True when all three values were measured and are positive, so the camera can use them. */
    public boolean isValid() {
        // Example: an exposure of 10,000,000 ns (1/100 s), ISO 100 and a frame of 33,333,333 ns
        // are valid; a zero or a null in any one of them makes the state invalid.
        return exposureTime != null && exposureTime > 0
                && sensitivity != null && sensitivity > 0
                && frameDuration != null && frameDuration > 0;
    }

    public Long getExposureTime() {
        return exposureTime;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public Long getFrameDuration() {
        return frameDuration;
    }

    @Override
    public String toString() {
        return "SensorState{exposureTime=" + exposureTime + ", sensitivity=" + sensitivity
                + ", frameDuration=" + frameDuration + "}";
    }
}
