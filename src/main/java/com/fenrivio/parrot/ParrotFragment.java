/*
 * Runs the parrot screen: it draws a background and the parrot through a surface render loop and
 * drives a record-then-play cycle through a RecordingControl. The control posts numbered messages
 * to a main-thread Handler, which animates the parrot, shows errors and forwards completions to
 * the host activity. onResume reads settings, starts rendering and, once microphone permission is
 * held, starts the control and its cycle. onPause stops both.
 */
package com.fenrivio.parrot;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A fragment that implements main logic for the parrot programm.
 */
public class ParrotFragment extends Fragment {

    public interface AudioOperationListener {
        void onRecordingFinished();
        void onPlaybackFinished();
    }

    private Random random = null;
    private SurfaceRenderer renderLoop = null;
    private Parrot parrot = null;

    protected View rootView = null;
    protected RecordingControl recordingControl = null;
    protected Handler handler = null;
    private boolean permissionRequested = false;
    private int recordTimeMs = 5000;
    private int repeatCount = 2;
    private AudioOperationListener listener;

    private void playRandomAnimation() {
        // nextInt(4) + 1 gives 1 to 4, so one recording start in four plays no animation.
        int anim = random.nextInt(4) + 1;

        switch (anim) {
            case 1:
                parrot.animTail();
                break;
            case 2:
                parrot.animWing();
                break;
            case 3:
                parrot.animEyes();
                break;
            case 4:
                break;
        }
    }

    public boolean hasAudioPermission() {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Short pause before asking for the permission
            SystemClock.sleep(700);
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 0);
            // Makes the next onResume skip its own start and leave it to
            // onRequestPermissionsResult.
            permissionRequested = true;
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Hook for subclasses to supply another RecordingControl; the default loop posts its messages
     * to this fragment's handler.
     */
    protected void createRecordingControl() {
        recordingControl = new RecordingLoop(handler);
    }

    /**
     * Returning true starts a cycle right after the control starts, while false leaves the control
     * idle until startCycle is called elsewhere.
     */
    protected boolean isAutoStartEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        random = new Random();

        BackgroundLayer backgroundLayer = new BackgroundLayer(getActivity());
        parrot = new Parrot(getActivity());

        List<SurfaceRenderer.Layer> layers = new ArrayList<>();
        layers.add(backgroundLayer);
        layers.add(parrot);

        renderLoop = new SurfaceRenderer(layers);
        // Message codes must match the ones RecordingLoop sends: 5 carries a playback sample as a
        // Short, 6 marks a recording start, and 8 and 9 mark the end of recording and of playback.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 5: // current playback sample
                        parrot.setCurrentSample((Short) msg.obj);
                        break;
                    case 6: // recording started
                        playRandomAnimation();

                        break;
                    case 7: // error message
                        // arg1 is a string resource id used as a format pattern, and obj fills its
                        // placeholder.
                        Snackbar.make(rootView, String.format(getString(msg.arg1), msg.obj), Snackbar.LENGTH_LONG).show();
                        break;
                    case 8: // recording finished
                        listener.onRecordingFinished();
                        break;
                    case 9: // playback finished
                        listener.onPlaybackFinished();
                        break;
                }
            }
        };

        // Runs after the handler is built, because the control keeps it as its callback target.
        createRecordingControl();

        try {
            // A host activity that lacks the interface fails here, when the fragment is created.
            listener = (AudioOperationListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement AudioOperationListener");
        }

        // Lets the volume keys adjust the music stream that playback uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.parrot, container, false);

        SurfaceView surface = rootView.findViewById(R.id.surfaceview);
        surface.getHolder().addCallback(renderLoop);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        renderLoop.stop();
        // Ends the worker thread, so onResume must start a new one.
        recordingControl.stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 0 is the one that hasAudioPermission uses.
            case 0: {
                // When request is cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordingControl.start(getActivity().getContentResolver());

                    if (isAutoStartEnabled())
                        recordingControl.startCycle();
                } else {
                    ((MainActivity) getActivity()).showNoPermissionsDialog();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Settings are stored as strings, so a non-numeric value throws NumberFormatException
        // here.
        recordTimeMs = Integer.parseInt(prefs.getString("rec_time", "5000"));
        repeatCount = Integer.parseInt(prefs.getString("repeat_count", "2"));
        // With RecordingLoop, a new record time reallocates its buffers when their size changes.
        recordingControl.setRecordTimeMs(recordTimeMs);
        recordingControl.setRepeatCount(repeatCount);

        boolean keepAwake = prefs.getBoolean("keep_awake", true);

        if (keepAwake)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        renderLoop.start();

        // After a permission request, the next resume only clears the flag, so it neither asks
        // again nor starts the control.
        if (!permissionRequested) {
            if (hasAudioPermission()) {
                recordingControl.start(getActivity().getContentResolver());

                if (isAutoStartEnabled())
                    recordingControl.startCycle();
            }
        } else {
            permissionRequested = false;
        }
    }
}
