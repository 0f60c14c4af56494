/*
 * Screen activity that reuses MainActivity's layout and menus and receives ParrotFragment's
 * recording and playback notices with handlers that do nothing.
 */
package com.fenrivio.parrot;

import android.os.Bundle;

public class ParrotActivity extends MainActivity implements ParrotFragment.AudioOperationListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRecordingFinished() {

    }

    @Override
    public void onPlaybackFinished() {

    }
}
