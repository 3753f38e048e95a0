/*
 * Checks that SensorState.isValid accepts a state only when all three constructor values are
 * given. The no-argument state fails, and so does a state with a null middle value or a zero first
 * value.
 */
package dk.meltatec.colorNegativeViewer;

import com.camera.core.sensor.SensorState;

import org.junit.Test;

import static org.junit.Assert.*;

public class SensorStateTest {
    @Test
    public void onlyAFullyMeasuredExposureIsValid() {
        assertTrue(new SensorState(10_000_000L, 100, 33_000_000L).isValid());
        assertFalse(new SensorState().isValid());
        assertFalse(new SensorState(10_000_000L, null, 33_000_000L).isValid());
        assertFalse(new SensorState(0L, 100, 33_000_000L).isValid());
    }
}
