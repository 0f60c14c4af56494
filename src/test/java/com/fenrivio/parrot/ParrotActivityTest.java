/*
 * Launches ParrotActivity as the launcher does and checks its menu, banner, help dialog, error
 * snackbar and record-audio permission flow. devices() installs a silent Host microphone before
 * each test. launch() builds the activity from the package's launch intent and moves the clock 100
 * ms so that posted work runs. Only the first test grants the permission, so in the others the
 * activity starts with a request pending, which askedForPermission() checks and answer() replies
 * to.
 */
package com.fenrivio.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ParrotActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ParrotActivity> controller;

    @Before
    public void devices() {
        Host.devices(new byte[0]);
    }

    private ParrotActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launch entry resolves to ParrotActivity.
        assertEquals(ParrotActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(ParrotActivity.class, launch).setup();
        // Lets work posted during setup run, such as the permission request.
        Host.run(100);
        return controller.get();
    }

    private static ParrotFragment parrot(Activity activity) {
        return (ParrotFragment) activity.getFragmentManager().findFragmentById(R.id.parrot_fragment);
    }

    @Test
    public void launchShowsParrotBannerAndMenu() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ParrotActivity activity = launch();

        assertNotNull(parrot(activity));
        AdFragment ad = (AdFragment) activity.getFragmentManager().findFragmentById(R.id.ad_fragment);
        // The ad fragment's view is a MoPubView whose ad unit comes from the banner_ad_unit_id
        // string.
        assertEquals(activity.getString(R.string.banner_ad_unit_id), ((MoPubView) ad.getView()).getAdUnitId());
        assertEquals("Settings", shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings).getTitle());
        assertEquals("Help", shadowOf(activity).getOptionsMenu().findItem(R.id.action_help).getTitle());
        // Only this test tears the activity down; the others leave it open.
        controller.pause().stop().destroy();
    }

    @Test
    public void menuOpensSettingsAndHelp() {
        ParrotActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings item starts SettingsActivity through an explicit component.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        // The dialog fragment is added by a transaction that runs only when the looper does.
        Host.run(100);
        AlertDialog help = (AlertDialog) ((HelpDialog) activity.getFragmentManager().findFragmentByTag("help")).getDialog();
        assertEquals(activity.getString(R.string.help),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        // The close button has no listener, and clicking it dismisses the dialog.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertFalse(help.isShowing());
    }

    @Test
    public void errorMessageShowsSnackbar() {
        ParrotActivity activity = launch();

        // arg1 names a format string and obj is its argument: rec_time_summary with "3 seconds"
        // gives the text checked below.
        parrot(activity).handler.obtainMessage(7, R.string.rec_time_summary, 0, "3 seconds").sendToTarget();
        Host.run(100);

        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Listens for 3 seconds", text.getText().toString());
    }

    private ShadowActivity.IntentForResult askedForPermission(ParrotActivity activity) {
        // Robolectric records the permission request as a started activity carrying the
        // request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The app asks with request code 0.
        assertEquals(0, request.requestCode);
        return request;
    }

    private static void answer(ParrotActivity activity, ShadowActivity.IntentForResult request, int result) {
        // The reply carries the permission names and results in the form the system's permission
        // screen returns them.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        Host.run(100);
    }

    @Test
    public void grantedPermissionStartsRecording() throws InterruptedException {
        ParrotActivity activity = launch();
        ShadowActivity.IntentForResult request = askedForPermission(activity);
        RecordingLoop loop = (RecordingLoop) parrot(activity).recordingControl;
        // No worker exists until the permission is granted.
        assertNull(loop.workerHandler);

        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        // Running the worker's queued work leaves one recording counted as finished.
        shadowOf(loop.workerHandler.getLooper()).idle();
        assertEquals(1, Host.recordingsFinished.get());
    }

    @Test
    public void refusedPermissionExplainsThenOpensAppSettingsOrCloses() {
        ParrotActivity activity = launch();
        answer(activity, askedForPermission(activity), PackageManager.PERMISSION_DENIED);

        // A refusal shows NoPermissionsDialog under the tag "no_permissions".
        AlertDialog dialog = (AlertDialog) ((NoPermissionsDialog) activity.getFragmentManager()
                .findFragmentByTag("no_permissions")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button opens this app's details page in system settings through a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.fenrivio.parrot"), settings.getData());
        // Opening settings leaves the activity running; only the negative button finishes it.
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertTrue(activity.isFinishing());
    }
}
