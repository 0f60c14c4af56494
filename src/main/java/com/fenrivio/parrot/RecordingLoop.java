/*
 * Runs the record-then-play cycle on a worker HandlerThread driven by message codes: 0 stops the
 * thread, 1 stops playback, 2 records and 3 plays. While repeating, a record queues a play and a
 * finished playback queues the next record, alternating between two buffers. Progress goes to the
 * callback handler as codes 5, 6, 8 and 9. start must run before startCycle, which posts to the
 * worker handler, and stopRecording, start and the stop message share the callback handler's lock.
 */
package com.fenrivio.parrot;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class RecordingLoop implements Handler.Callback, RecordingControl {
    private int recordTimeMs = 5000;
    private int repeatCount = 2;

    private boolean active = false;
    private HandlerThread workerThread = null;
    protected Handler workerHandler = null;
    protected Handler callbackHandler = null;
    protected boolean repeating = true;
    private boolean completed = true;
    protected int bufferIndex = 0;
    /**
     * Two recording buffers, with the byte count recorded into each.
     */
    protected byte[][] buffers = null;
    protected int[] bufferLengths = null;
    protected ContentResolver resolver = null;

    AudioPlayer player = null;

    RecordingLoop(Handler handler) {
        callbackHandler = handler;

        buffers = new byte[2][];
        bufferLengths = new int[buffers.length];

        allocateBuffers(recordTimeMs);
    }

    private int recordBuffer(byte[] buffer) {
        AudioCapture recorder = new AudioCapture(buffer);

        // Trigger a random parrot animation
        callbackHandler.sendMessage(callbackHandler.obtainMessage(6));

        // Blocks this worker thread until the buffer is full or an interrupt cuts the capture
        // short.
        int readBytes = recorder.capture();
        recorder.release();

        // stopRecording() cuts a capture short, and a short capture is no finished recording.
        completed = readBytes == buffer.length;
        if (completed) {
            // recording finished
            callbackHandler.sendMessage(callbackHandler.obtainMessage(8));
        }

        return readBytes;
    }

    private void playBuffer(byte[] buffer, int length) {
        // Built with the worker handler, so the track's marker and period callbacks run on this
        // worker thread, in order with the loop's messages.
        player = new AudioPlayer(workerHandler);
        // Recording is at 8000 Hz, so playing at 13000 is 1.625 times faster and higher in pitch.
        player.setPlaybackRate(13000);

        if (repeating)
            player.setRepeatCount(repeatCount);
        else
            player.setRepeatCount(1);

        player.load(buffer, length);

        player.setListener(new AudioPlayer.PlaybackListener() {

            @Override
            public void onPlaybackComplete() {
                player.stopPlayback();
                player = null;
                // playback finished
                callbackHandler.sendMessage(callbackHandler.obtainMessage(9));

                if (repeating)
                    workerHandler.sendMessage(workerHandler.obtainMessage(2));
            }

            @Override
            public void onSample(short sample) {
                callbackHandler.sendMessage(callbackHandler.obtainMessage(5, sample));
            }
        });

        player.startPlayback();
    }

    @Override
    public void stopRecording() {
        synchronized (callbackHandler) {
            if (workerThread != null) {
                workerHandler.sendMessage(workerHandler.obtainMessage(0));
                // The interrupt cuts short a capture in progress; without it, a running record
                // message would hold the thread until the buffer is full, and the stop message
                // could not run.
                workerThread.interrupt();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: { // stop
                synchronized (callbackHandler) {
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stopPlayback();
                            callbackHandler.sendMessage(callbackHandler.obtainMessage(9));
                        }
                        player = null;
                    }

                    // Pending record and play requests are dropped so none of them run while the
                    // thread is shutting down. start() may already have made a new thread, so this
                    // stops the thread that the message came to.
                    msg.getTarget().removeMessages(2);
                    msg.getTarget().removeMessages(3);
                    // Quitting the looper drops any messages still queued on this thread.
                    msg.getTarget().getLooper().quit();

                    // From here on, workerHandler is null, unless it is a new thread's. The null
                    // checks in cases 1 and 2 depend on this.
                    if (workerHandler == msg.getTarget()) {
                        workerThread = null;
                        workerHandler = null;
                    }
                }
                break;
            }
            case 1: { // stop playback, keep the thread
                if (player != null) {
                    player.stopPlayback();
                    player = null;
                }

                if (workerHandler != null) {
                    workerHandler.removeMessages(2);
                    workerHandler.removeMessages(3);
                }
                break;
            }
            case 2: { // record
                // Flips between buffers 0 and 1 on each cycle; play then uses the same index,
                // which is the buffer just recorded.
                if (repeating)
                    bufferIndex = 1 - bufferIndex;

                bufferLengths[bufferIndex] = recordBuffer(buffers[bufferIndex]);

                // After a stop the worker handler is null, so no play is queued for a thread that
                // is shutting down; the play goes to the message's own target.
                if (repeating && workerHandler != null)
                    msg.getTarget().sendMessage(msg.getTarget().obtainMessage(3));

                break;
            }
            case 3: { // play
                // Do NOT switch buffer here
                playBuffer(buffers[bufferIndex], bufferLengths[bufferIndex]);
                break;
            }
        }

        // Clears an interrupt left by stopRecording so that it cannot cut short a later capture on
        // this thread.
        Thread.interrupted(); // Clear interrupt state
        return true;
    }

    @Override
    public void start(ContentResolver resolver) {
        // Holds the lock of message 0, which then sees both new fields or neither.
        synchronized (callbackHandler) {
            this.resolver = resolver;

            workerThread = new HandlerThread("AudioThreadLite");
            workerThread.start();
            createWorkerHandler();
        }
    }

    private void createWorkerHandler() {
        workerHandler = new Handler(workerThread.getLooper(), this);
    }

    @Override
    public void startCycle() {
        workerHandler.sendMessage(workerHandler.obtainMessage(2));
    }

    @Override
    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    private void allocateBuffers(int ms) {
        // Counts whole seconds only: 5000 ms gives 5 × 8000 × 2 = 80000 bytes, 2500 ms gives
        // 32000, and anything under 1000 ms gives 0.
        int bufferSize = ((ms / 1000) * 8000 * 2);

        // Buffers are replaced only when the size changes, and their lengths are reset to the full
        // size.
        if (buffers[0] == null || buffers[0].length != bufferSize) {
            for (int i = 0; i < buffers.length; ++i) {
                buffers[i] = new byte[bufferSize];
                bufferLengths[i] = bufferSize;
            }
        }
    }

    @Override
    public void setRecordTimeMs(int ms) {
        recordTimeMs = ms;
        allocateBuffers(ms);
    }
}
