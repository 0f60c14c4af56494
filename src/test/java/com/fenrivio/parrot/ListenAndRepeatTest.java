/*
 * Runs ParrotActivity end to end with Host's devices. It checks what the speaker receives, how
 * settings change buffer sizes, repeats and the keep-screen-on flag, that pause and resume stop
 * and restart the worker and the renderer, and which parrot animations each recording starts. An
 * audio data listener collects every track write into tracks and played, and runUntil moves the
 * app's clock until a condition holds. Every test must set controller, because close() pauses,
 * stops and destroys it.
 */
package com.fenrivio.parrot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host.Speaker replaces the AudioTrack shadow, so tracks play by the app's clock and post their
 * position and marker events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Speaker.class)
public class ListenAndRepeatTest {

    /** A host that counts what ParrotFragment tells it. */
    public static class HearingParrot extends ParrotActivity {
        /**
         * Tests read these only after runUntil, which ends by idling the main looper so that
         * pending callbacks have run.
         */
        int recordings, playbacks;

        @Override
        public void onRecordingFinished() {
            recordings++;
        }

        @Override
        public void onPlaybackFinished() {
            playbacks++;
        }
    }

    /**
     * Filled by the audio data listener, which may run away from the test thread, so these are
     * copy-on-write lists.
     */
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private ActivityController<HearingParrot> controller;

    @Before
    public void speakerAndPermission() {
        // Each playback here is one write of a whole buffer, so played.size() counts the playbacks
        // started.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            played.add(data);
        });
        // Granted before launch, so the fragment records without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void close() {
        // Throws a NullPointerException if a test left controller unset.
        controller.pause().stop().destroy();
    }

    private HearingParrot launch() {
        controller = Robolectric.buildActivity(HearingParrot.class).setup();
        return controller.get();
    }

    private static ParrotFragment parrot(HearingParrot activity) {
        return (ParrotFragment) activity.getFragmentManager().findFragmentById(R.id.parrot_fragment);
    }

    private static void runUntil(BooleanSupplier done) {
        // At most 300 rounds of 100 ms, which is 30 seconds of app clock, before the assertion
        // fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            Host.run(100);
        assertTrue(done.getAsBoolean());
        // Runs whatever the last step posted to the main looper, so counters such as recordings
        // are current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 16-bit little-endian PCM of the given samples, repeated to fill bytes. */
    private static byte[] pcm(int bytes, short... samples) {
        // bytes must be even or the last putShort overflows, and samples must not be empty.
        ByteBuffer pcm = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Cycles through the samples: pcm(8, 1, 2) gives 1, 2, 1, 2 as little-endian shorts.
        for (int i = 0; pcm.hasRemaining(); i++)
            pcm.putShort(samples[i % samples.length]);
        return pcm.array();
    }

    @Test
    public void recordsThenPlaysItTwiceFasterThenRecordsIntoTheOtherBuffer() {
        // 160000 bytes are two recordings of the default 80000.
        byte[] speech = pcm(160000, (short) 1, (short) -2000, (short) 3000, (short) 12345, (short) -7);
        // The pattern repeats every 10 bytes and 80000 is a multiple of 10, so without this byte
        // both halves would be identical.
        speech[100000] = 42;
        Host.devices(speech);
        HearingParrot activity = launch();
        RecordingLoop loop = (RecordingLoop) parrot(activity).recordingControl;

        runUntil(() -> played.size() == 2);

        byte[] first = Arrays.copyOf(speech, 80000), second = Arrays.copyOfRange(speech, 80000, 160000);
        assertArrayEquals(first, played.get(0));
        // The first playback runs at a rate of 13000.
        assertEquals(13000, tracks.get(0).getPlaybackRate());
        // Two markers were reached before the second write arrived, so the first recording played
        // twice.
        assertEquals(2, Host.Speaker.passes.get());
        assertArrayEquals(second, played.get(1));
        // Recordings alternate buffers: the first goes into buffers[1] and the second into
        // buffers[0].
        assertArrayEquals(first, loop.buffers[1]);
        assertArrayEquals(second, loop.buffers[0]);
        assertEquals(2, activity.recordings);
        // Only the first playback has finished; the second has just been written.
        assertEquals(1, activity.playbacks);
    }

    @Test
    public void chosenSettingsApplyWhenTheParrotScreenResumes() {
        // Values set through the preferences screen are stored where the parrot screen reads them
        // on resume.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("rec_time")).setValue("2000");
        ((ListPreference) settings.findPreference("repeat_count")).setValue("3");
        ((CheckBoxPreference) settings.findPreference("keep_awake")).setChecked(false);
        Host.devices(new byte[0]);
        HearingParrot activity = launch();

        runUntil(() -> played.size() == 2);

        // 2000 ms gives 2 × 16000 = 32000 bytes per recording.
        assertEquals(32000, played.get(0).length);
        assertEquals(3, Host.Speaker.passes.get());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pauseStopsRecordingAndDrawingAndResumeStartsThemWithTheSettings() throws Exception {
        Host.devices(new byte[0]);
        HearingParrot activity = launch();
        ParrotFragment fragment = parrot(activity);
        RecordingLoop loop = (RecordingLoop) fragment.recordingControl;
        // The fragment's view is the SurfaceView, and showing the Display on it sets the renderer
        // drawing into display.screen.
        Host.Display display = new Host.Display(720, 1000).show((SurfaceView) fragment.getView());
        // Frames come from the renderer's own thread, so this waits in real time and not on the
        // app's clock.
        assertTrue(display.frames.tryAcquire(10, TimeUnit.SECONDS));
        // Taken now because pause clears workerHandler.
        Thread worker = loop.workerHandler.getLooper().getThread();

        controller.pause();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertNull(loop.workerHandler);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Frames drawn before the pause are dropped. Then 200 ms of real time, about six frame
        // periods, must pass with no new frame.
        display.frames.drainPermits();
        Thread.sleep(200);
        assertEquals(0, display.frames.availablePermits());

        // commit() writes synchronously, so the value is stored before resume reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("rec_time", "1000").commit();
        controller.resume();
        assertTrue(display.frames.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(loop.workerHandler.getLooper().getThread().isAlive());
        // The rec_time of 1000 ms read on resume gives 16000-byte buffers.
        assertEquals(16000, loop.buffers[0].length);
        // keep_awake has no stored value in this test, and the flag is set again.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aQuickPauseAndResumeEndTheOldWorkerAndLeaveOneLoopInTheNew() throws Exception {
        Host.devices(new byte[0]);
        // The thread of the first read, claimed by whichever read comes first.
        AtomicReference<Thread> first = new AtomicReference<>();
        CountDownLatch resumed = new CountDownLatch(1);
        // The first worker's read lasts past the pause and resume, interrupt or not, so its stop
        // message comes after the new worker's start. The new worker hears once the first ends.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The first thread spins until pause and resume have happened, and every other
                // read waits for it to end, so the new worker hears nothing while the old one
                // lives.
                if (first.compareAndSet(null, Thread.currentThread()) || first.get() == Thread.currentThread()) {
                    while (resumed.getCount() > 0)
                        Thread.yield();
                } else {
                    try {
                        first.get().join(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // A record that has stopped gets 0, as a stopped microphone gives.
                return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? size : 0;
            }
        });
        RecordingLoop loop = (RecordingLoop) parrot(launch()).recordingControl;
        // Pausing only after the first worker is inside its read.
        while (first.get() == null)
            Thread.yield();

        controller.pause().resume();
        resumed.countDown();
        first.get().join(10000);

        assertFalse(first.get().isAlive());
        // Gives the new worker up to 10 s of real time to write its first playback.
        for (int i = 0; i < 1000 && played.isEmpty(); i++)
            Thread.sleep(10);
        CountDownLatch handled = new CountDownLatch(1);
        // Runs after everything already queued on the new worker, so a second loop's write would
        // have arrived by now.
        loop.workerHandler.post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        // Exactly one write means the new worker runs a single recording loop.
        assertEquals(1, played.size());
    }

    @Test
    public void eachRecordingStartsAnAnimationAndSamplesLouderThan300FlapTheBeak() {
        // Recordings of 1000 ms, 16000 bytes each, played once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rec_time", "1000").putString("repeat_count", "1").commit();
        // 16000 bytes of -301, then 16000 of 300, then silence, which continues past the end of
        // the array.
        byte[] loudThenQuiet = new byte[48000];
        System.arraycopy(pcm(16000, (short) -301), 0, loudThenQuiet, 0, 16000);
        System.arraycopy(pcm(16000, (short) 300), 0, loudThenQuiet, 16000, 16000);
        Host.devices(loudThenQuiet);
        // Only created, so that random and the animator listeners are in place before the fragment
        // starts.
        controller = Robolectric.buildActivity(HearingParrot.class).create();
        ParrotFragment fragment = parrot(controller.get());
        // Draws 1, 2, 3 and 4 in turn: tail, wing, eyes, none.
        ReflectionHelpers.setField(fragment, "random", new Random() {
            int draws = 0;

            @Override
            public int nextInt(int bound) {
                // Successive calls step through the choices in order instead of at random.
                return draws++ % bound;
            }
        });
        List<String> seen = new ArrayList<>();
        Parrot parrot = ReflectionHelpers.getField(fragment, "parrot");
        // Listeners on the parrot's four animators record the name of each one that starts.
        for (String animator : new String[]{"tailAnimSet", "wingAnim", "eyeAnim1", "mouthAnim"}) {
            ((Animator) ReflectionHelpers.getField(parrot, animator)).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Repeated starts of the same animator count once until a different one
                    // starts.
                    if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(animator))
                        seen.add(animator);
                }
            });
        }
        controller.start().postCreate(null).resume().visible();

        // Four recordings cover the two loud ones, one of silence and the start of the next.
        runUntil(() -> Host.recordingsStarted.get() == 4);

        // The first recording starts the tail, and its -301 samples are above 300 in size, so the
        // beak flaps. The second recording's samples are exactly 300, which isn't louder, so it
        // shows only the wing. The third shows the eyes and the fourth nothing.
        assertEquals(Arrays.asList("tailAnimSet", "mouthAnim", "wingAnim", "eyeAnim1"), seen);
    }
}
