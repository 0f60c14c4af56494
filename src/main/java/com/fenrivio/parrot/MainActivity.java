/*
 * Base screen activity that shows the parrot layout, an options menu with settings and help
 * entries, and the dialog for a refused recording permission. It implements that dialog's
 * callbacks: one finishes the activity and the other opens this app's system settings page.
 */
package com.fenrivio.parrot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity implements NoPermissionsDialog.NoPermissionsListener {
    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void showHelp() {
        HelpDialog help = new HelpDialog();
        help.show(getFragmentManager(), "help");
    }

    /**
     * Called from the permission dialog's close button.
     */
    @Override
    public void onDeclined() {
        finish();
    }

    public void showNoPermissionsDialog() {
        NoPermissionsDialog noPermissionsDialog = new NoPermissionsDialog();
        noPermissionsDialog.show(getFragmentManager(), "no_permissions");
    }

    @Override
    public void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A package URI with this app's package name makes the details action open the settings
        // page for this app.
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parrot_screen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.parrot_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Settings and help items are consumed here, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                handled = true;
                break;
            case R.id.action_help:
                showHelp();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
