package com.fenrivio.parrot;

import android.content.ContentResolver;

/**
 * Provides controls for basic 'recording + playback' logic
 */
interface RecordingControl {

    /**
     * Starts a worker thread that exists until {@code stopRecording()} is called
     */
    void start(ContentResolver resolver);

    /**
     * start() must be called first; otherwise no worker handler exists to queue the record
     * request.
     */
    void startCycle();

    void setRepeatCount(int count);

    void setRecordTimeMs(int ms);

    /**
     * Stops recording and the worker thread
     */
    void stopRecording();

}
