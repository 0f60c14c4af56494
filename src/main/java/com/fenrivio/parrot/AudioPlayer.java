/*
 * Plays a loaded buffer of 16-bit mono PCM one or more times from a static AudioTrack and reports
 * progress to a listener. Callers load the data, set the rate and repeat count, and then call
 * startPlayback. Track callbacks arrive on the given Handler's thread. There, onMarkerReached
 * either restarts the same data or stops and reports completion, and onPeriodicNotification passes
 * on the sample under the playback head.
 */
package com.fenrivio.parrot;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Provides basic support for audio playback
 */
public class AudioPlayer implements AudioTrack.OnPlaybackPositionUpdateListener {
    private AudioTrack track = null;
    private byte[] data = null;
    private int dataLength = 0;
    private ShortBuffer samples = null;
    private int repeatCount = 0;
    private int playbackRate = 0;
    private int markersReached = 0;
    private PlaybackListener listener = null;
    private Handler handler = null;

    interface PlaybackListener {
        void onSample(short sample);
        void onPlaybackComplete();
    }

    AudioPlayer(Handler handler) {
        this.handler = handler;
    }

    public void startPlayback() {
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, dataLength, AudioTrack.MODE_STATIC);
        // The whole buffer is written once in static mode; repeats reuse it through
        // reloadStaticData rather than writing it again.
        track.write(data, 0, dataLength);
        track.setPlaybackRate(playbackRate);
        markersReached = 0;
        track.play();
        track.setPlaybackPositionUpdateListener(this, handler);
        // Positions count frames, and each 16-bit mono frame is two bytes, so half the byte length
        // marks the end of the data.
        track.setNotificationMarkerPosition(dataLength / 2);
        // Asks for a sample report every 400 frames, which is about 31 ms when played at 13000
        // frames per second.
        track.setPositionNotificationPeriod(400);

        ByteBuffer sampleBuffer = ByteBuffer.wrap(data);
        // Reads the samples back as little-endian shorts, the byte order of 16-bit PCM in Android
        // audio buffers.
        sampleBuffer.order(ByteOrder.LITTLE_ENDIAN);
        samples = sampleBuffer.asShortBuffer();
    }

    public void setPlaybackRate(int rate) {
        playbackRate = rate;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void load(byte[] samples, int length) {
        data = samples;
        dataLength = length;
    }

    public void stopPlayback() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    public void setRepeatCount(int value) {
        repeatCount = value;
    }

    public boolean isPlaying() {
        return track != null && (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public short currentSample() {
        short ret = 0;

        if (track != null) {
            int head = 0;

            try {
                head = track.getPlaybackHeadPosition();
            } catch (IllegalStateException e) {
                return ret;
            }

            // Clamps the head to the last sample, so a position at or past the end cannot index
            // outside the buffer.
            if (head > samples.capacity() - 1)
                head = samples.capacity() - 1;

            ret = samples.get(head);
        }

        return ret;
    }

    @Override
    public synchronized void onMarkerReached(AudioTrack track) {
        ++markersReached;

        // Each marker is one finished pass: with repeatCount 2, the first marker replays the data
        // and the second stops the track and reports completion.
        if (markersReached == repeatCount) {
            stopPlayback();

            if (listener != null)
                listener.onPlaybackComplete();
        } else if (this.track != null) {
            // Replay the same data from the start
            this.track.stop();
            this.track.reloadStaticData();
            this.track.setPlaybackHeadPosition(0);
            this.track.play();
            this.track.setNotificationMarkerPosition(dataLength / 2);
            this.track.setPositionNotificationPeriod(400);
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        if (listener != null)
            listener.onSample(currentSample());
    }
}
