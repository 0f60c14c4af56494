/*
 * Fills a caller's byte array with mono 16-bit PCM from the microphone at 8000 Hz. The constructor
 * opens the recorder. capture records until the array is full, the recording flag drops or the
 * thread is interrupted. release then frees the recorder, after which capture can no longer be
 * used.
 */
package com.fenrivio.parrot;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures input to the byte buffer. Stops after the buffer length is reached
 */
public class AudioCapture {
    private AudioRecord recorder = null;
    private int bufferSize = 0;
    private int length = 0;
    private byte[] output = null;
    private byte[] scratch = null;
    private boolean recording = false;

    public AudioCapture(byte[] output) {
        this.output = output;
        this.length = output.length;
        bufferSize = AudioRecord.getMinBufferSize(
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Four times the platform minimum, used both as the recorder's own buffer size and as the
        // largest single read.
        bufferSize *= 4;
        scratch = new byte[bufferSize];

        recorder = null;
        recording = false;
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    public int capture() {
        recorder.startRecording();
        recording = true;

        int readCount = 0;
        int recordedCount = 0;

        while (recordedCount < length && recording && !Thread.interrupted()) {
            readCount = bufferSize;

            // Trims the last read so it never writes past the array: with 1000 bytes left and a
            // larger chunk, only 1000 are requested.
            if (recordedCount + bufferSize > length)
                readCount = length - recordedCount;

            recordedCount += recorder.read(output, recordedCount, readCount);
        }

        recorder.stop();

        // Throw away all remaining samples
        int drained = Integer.MAX_VALUE;
        // Reads into the scratch array until a read returns nothing, so leftover samples are
        // discarded instead of reaching the output.
        while (drained > 0) {
            drained = recorder.read(scratch, 0, bufferSize);
        }

        recording = false;
        // Lower than the array length when the loop ended early.
        return recordedCount;
    }

    public void release() {
        recorder.stop();
        recorder.release();
        recorder = null;
    }
}
