/*
 * Runs the whole app for a set stretch of app time with Host's devices standing in for the phone,
 * then saves what it played and drew, and prints the counts. The microphone hears the data chunk
 * of an optional WAV, and every track write is appended to one stream. After launch, a Display
 * sized to the SurfaceView takes the renderer's frames. At the end the window is drawn into a
 * bitmap, the activity is paused, both images are saved and the played audio is written out as a
 * WAV.
 */
package com.fenrivio.parrot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Starts the app under Robolectric, its host here, and plays the phone's part for a while:
 * mvn test -Dtest=ParrotLaunch [-Dparrot.mic=speech.wav] [-Dparrot.seconds=15]
 * The microphone serves the WAV (16-bit mono, 8000 Hz); what the app plays goes to
 * target/parrot-played.wav, the window and the surface to target/parrot-window.png and
 * target/parrot-surface.png. Not a test: plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Host.Speaker.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParrotLaunch {

    @Test
    public void run() throws Exception {
        // The default empty value gives a silent microphone.
        String mic = System.getProperty("parrot.mic", "");
        Host.devices(mic.isEmpty() ? new byte[0] : wavData(Files.readAllBytes(Paths.get(mic))));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Writes can come from app threads, while the test thread reads the stream at the end.
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes whatever activity the launch intent names, without naming one here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        // Lets layout run, so the SurfaceView has its size before the Display is made.
        Host.run(100);
        // The fragment's view, the SurfaceView, takes the id of its <fragment> tag.
        SurfaceView surface = activity.findViewById(R.id.parrot_fragment);
        Host.Display display = new Host.Display(surface.getWidth(), surface.getHeight()).show(surface);

        int seconds = Integer.getInteger("parrot.seconds", 15);
        // The long product keeps large second counts from overflowing int.
        Host.run(seconds * 1000L);

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(screen));
        // Pausing stops the renderer, so display.screen no longer changes while it is compressed.
        controller.pause();
        savePng(screen, "target/parrot-window.png");
        savePng(display.screen, "target/parrot-surface.png");
        controller.stop().destroy();

        byte[] pcm;
        synchronized (played) {
            pcm = played.toByteArray();
        }
        // 13000 is the playback rate ListenAndRepeatTest expects for the app's first playback.
        saveWav(pcm, 13000, "target/parrot-played.wav");
        // Host's counts cover everything since devices() was called for this run.
        System.out.printf("%s ran %d s: recordings started %d, finished %d; passes played %d, "
                        + "playbacks finished %d; %d bytes played to target/parrot-played.wav%n",
                launcher.getSimpleName(), seconds, Host.recordingsStarted.get(),
                Host.recordingsFinished.get(), Host.Speaker.passes.get(),
                Host.Speaker.released.get(), pcm.length);
    }

    /** The data chunk of a WAV file. */
    private static byte[] wavData(byte[] wav) {
        // WAV fields are little-endian.
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the 12-byte RIFF header. Each chunk has an 8-byte header holding its
        // id and size, and the loop steps over the header plus the size, stopping when no whole
        // header remains.
        for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4)) {
            // The copy ends at the end of the file, so a truncated data chunk yields only the
            // bytes present.
            if (in.getInt(at) == 0x61746164) // "data"
                return java.util.Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + in.getInt(at + 4)));
        }
        throw new IllegalArgumentException("no data chunk in the WAV");
    }

    private static void saveWav(byte[] pcm, int rate, String path) throws IOException {
        // 44 bytes: the 12-byte RIFF header, the fmt chunk of 8 + 16 bytes, and the 8-byte data
        // header.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 36 + length is the RIFF size: the 44-byte header less the 8 bytes of RIFF id and size,
        // plus the data. The byte rate is rate × 2 and the block align 2, for 16-bit mono.
        header.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157) // RIFF, WAVE
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1) // fmt, PCM, mono
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(pcm.length); // data
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    private static void savePng(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
