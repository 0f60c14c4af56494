/*
 * Fakes the phone's microphone, speaker and display, so the app's audio loop and renderer run
 * under Robolectric much as they would on a device. devices() resets the shared counters and
 * installs the microphone source, so it must be called before each launch. run() moves the app's
 * clock on in steps, and after each step Speaker moves every playing track's head and delivers its
 * position and marker events. Display stands in for the surface and is handed to a SurfaceView's
 * callbacks.
 */
package com.fenrivio.parrot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The parts of a phone that the app uses and Robolectric doesn't play: a microphone, a speaker and
 * a display. Shared by ParrotLaunch and the tests.
 */
final class Host {
    /**
     * Counts AudioRecords found recording for the first time, across the run that devices() began.
     */
    static final AtomicInteger recordingsStarted = new AtomicInteger();
    /**
     * Counts AudioRecords whose read first found them no longer recording.
     */
    static final AtomicInteger recordingsFinished = new AtomicInteger();

    private Host() {
    }

    /**
     * Sets the parts up for one run. Every AudioRecord hears pcm (16-bit little-endian) from where
     * the last one stopped, then silence; reads return 0 once it no longer records, as a real
     * microphone's do. The speaker starts afresh, and the display's frames follow the app's clock
     * (Robolectric's own would run each animation to its end at once).
     */
    static void devices(byte[] pcm) {
        // While paused, the Choreographer fires frames only when the clock is moved on, as run()
        // does.
        ShadowChoreographer.setPaused(true);
        Speaker.reset();
        // One read position is shared by every AudioRecord, so a new recording picks up where the
        // last one stopped. The array is also the lock that keeps reads from different threads in
        // order.
        int[] heard = {0};
        // Weak keys let AudioRecords the app drops be collected. A record in the set has been
        // counted as started but not yet as finished.
        Set<AudioRecord> recording = Collections.newSetFromMap(new WeakHashMap<>());
        recordingsStarted.set(0);
        recordingsFinished.set(0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                synchronized (heard) {
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        // A record counts as finished once, on its first read after it stops;
                        // later reads only return 0.
                        if (recording.remove(record))
                            recordingsFinished.incrementAndGet();
                        return 0;
                    }
                    if (recording.add(record))
                        recordingsStarted.incrementAndGet();
                    // Clamped to 0..size: with 30000 bytes of pcm, 16000 already heard and a size
                    // of 16000, served is 14000 and the last 2000 bytes are silence.
                    int served = Math.max(0, Math.min(size, pcm.length - heard[0]));
                    System.arraycopy(pcm, heard[0], data, offset, served);
                    Arrays.fill(data, offset + served, offset + size, (byte) 0);
                    heard[0] += served;
                    // A recording microphone always reports a full read, as a blocking read of a
                    // live microphone would.
                    return size;
                }
            }
        });
    }

    /** Moves the app's clock on by millis, in 10 ms steps, with the speaker playing along. */
    static void run(long millis) {
        // Each step moves uptime by 10 ms and runs what falls due, so 100 ms takes ten steps and 0
        // ms takes none.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The speaker advances after every step, so playback events arrive in time order with
            // the app's other work.
            Speaker.tick();
        }
    }

    /** The display: a surface whose canvas draws into screen. It counts the frames posted. */
    static class Display extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Every frame's canvas draws into this one bitmap, which ParrotLaunch saves as the surface
         * image.
         */
        final Bitmap screen;
        /**
         * Starts with no permits and gains one per posted frame, so tests can wait for a frame
         * with tryAcquire.
         */
        final Semaphore frames = new Semaphore(0);

        Display(int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /** Hands this surface to each callback of the SurfaceView's holder. */
        Display show(SurfaceView view) {
            // Passes this Display instead of the view's own fake holder, so the renderer locks its
            // canvases here.
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(this);
            return this;
        }

        @Override
        public Canvas lockCanvas() {
            // A new Canvas for each frame, all backed by screen, so each frame draws over the last
            // one's pixels.
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames.release();
        }
    }

    /**
     * The speaker: a playing track's head moves at its playback rate by the app's clock, up to the
     * end of what was written. tick() posts the position and marker events that it passed, as the
     * device's native side does, and waits until the track's handler has taken them.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Holds the tracks between native_start and native_stop or release. It is copy-on-write
         * because app threads start and stop tracks while tick() iterates over it.
         */
        static final List<Speaker> playing = new CopyOnWriteArrayList<>();
        /**
         * Counts markers reached across all tracks; reset() clears it.
         */
        static final AtomicInteger passes = new AtomicInteger();
        static final AtomicInteger released = new AtomicInteger();

        @RealObject
        AudioTrack track;
        /**
         * Volatile because app threads set these through native_* calls while the test thread
         * reads them in tick().
         */
        volatile int rate, marker, period, head, periodsPosted;
        /**
         * Makes the marker event fire only once for each time the marker is set.
         */
        volatile boolean markerPosted = false;
        volatile long startedAt;

        static void reset() {
            playing.clear();
            passes.set(0);
            released.set(0);
        }

        static void tick() {
            for (Speaker speaker : playing)
                speaker.advance();
        }

        private void advance() {
            int position = getPlaybackHeadPosition();
            boolean posted = false;

            // Posts one event 4 for each period the head has passed since the start: with a period
            // of 1000 and a position of 2500 that is two events, and periodsPosted becomes 2.
            while (period > 0 && (periodsPosted + 1) * period <= position) {
                ++periodsPosted;
                post(4);
                posted = true;
            }
            // The marker fires as event 3 when the head first reaches or passes it, and counts as
            // one pass.
            if (marker > 0 && !markerPosted && position >= marker) {
                markerPosted = true;
                passes.incrementAndGet();
                post(3);
                posted = true;
            }
            Object delegate = ReflectionHelpers.getField(track, "mEventHandlerDelegate");
            // Idling the handler's looper runs the app's listener callbacks before tick() returns,
            // so the app reacts before the clock moves again. A track with no delegate has nothing
            // idled.
            if (posted && delegate != null) {
                Handler handler = ReflectionHelpers.callInstanceMethod(delegate, "getHandler");
                shadowOf(handler.getLooper()).idle();
            }
        }

        private void post(int event) {
            // Calls AudioTrack's own static postEventFromNative with a weak reference to the
            // track, so events reach the app by the same path native ones take.
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)),
                    ClassParameter.from(int.class, event), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            // The shadow's own head position, used as the end of what was written.
            int written = super.getPlaybackHeadPosition();
            // A stopped or never-started track keeps its head where native_stop or
            // native_set_position left it.
            if (!playing.contains(this))
                return Math.min(head, written);
            // At a rate of 13000, 500 ms of clock adds 6500 frames; the long product can't
            // overflow int.
            long played = (SystemClock.uptimeMillis() - startedAt) * rate / 1000;
            return (int) Math.min(head + played, written);
        }

        @Implementation
        protected void native_start() {
            // periodsPosted restarts with each start, so period events are counted from this
            // start.
            startedAt = SystemClock.uptimeMillis();
            periodsPosted = 0;
            playing.add(this);
        }

        @Implementation
        protected void native_stop() {
            // The head is frozen while this speaker is still in playing and still moving with the
            // clock. Removing it first would lose the time it played.
            head = getPlaybackHeadPosition();
            playing.remove(this);
        }

        @Implementation
        protected void native_release() {
            playing.remove(this);
            released.incrementAndGet();
        }

        @Implementation
        protected int native_set_position(int position) {
            // Sets the base to which a playing track adds the frames played since startedAt.
            head = position;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_set_playback_rate(int rate) {
            this.rate = rate;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_get_playback_rate() {
            return rate;
        }

        @Implementation
        protected int native_set_marker_pos(int marker) {
            this.marker = marker;
            // A newly set marker can fire even if the previous one already has.
            markerPosted = false;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_set_pos_update_period(int period) {
            this.period = period;
            return AudioTrack.SUCCESS;
        }
    }
}
