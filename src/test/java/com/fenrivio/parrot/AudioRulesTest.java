/*
 * Checks three audio rules against Host's fake microphone. AudioCapture fills exactly its buffer
 * by trimming its last read, and the microphone is drained once it is released. An interrupted
 * capture returns 0 and clears the interrupt. RecordingLoop sizes its buffers in whole seconds of
 * 16000 bytes.
 */
package com.fenrivio.parrot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    @Test
    public void captureTrimsItsLastReadToTheBufferThenDrainsTheStoppedMicrophone() {
        byte[] heard = new byte[30000];
        // A varying byte pattern, so a read that lands at the wrong offset shows up in the
        // comparison.
        for (int i = 0; i < heard.length; i++)
            heard[i] = (byte) (i * 7);
        Host.devices(heard);
        // A read asks for 16000 bytes, so the second one must ask for only 4000.
        byte[] output = new byte[20000];
        AudioCapture capture = new AudioCapture(output);

        assertEquals(20000, capture.capture());
        capture.release();
        assertArrayEquals(java.util.Arrays.copyOf(heard, 20000), output);
        // One finished recording means a later read found the microphone stopped and got 0 back.
        assertEquals(1, Host.recordingsFinished.get());
    }

    @Test
    public void interruptedCaptureStopsAtOnceAndClearsTheInterrupt() {
        Host.devices(new byte[0]);
        AudioCapture capture = new AudioCapture(new byte[16000]);
        Thread.currentThread().interrupt();

        assertEquals(0, capture.capture());
        capture.release();
        assertFalse(Thread.interrupted());
    }

    @Test
    public void buffersHoldWholeSecondsOf16000Bytes() {
        RecordingLoop loop = new RecordingLoop(new Handler(Looper.getMainLooper()));
        // By default the buffer holds 80000 bytes, which is five seconds.
        assertEquals(80000, loop.buffers[1].length);

        loop.setRecordTimeMs(2500);
        // Only whole seconds count: 2500 ms gives 2 × 16000 = 32000 for both buffers and for the
        // recorded length.
        assertEquals(32000, loop.buffers[0].length);
        assertEquals(32000, loop.buffers[1].length);
        assertEquals(32000, loop.bufferLengths[1]);
    }
}
