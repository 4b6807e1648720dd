/*
 * Sets a track as the device's ringtone, notification or alarm sound from the screen's row context
 * menu, where the item's group picks the sound type and its id the row. The tests listen for the
 * setting service's two broadcasts. They check the default sound URI the system reports, the bytes
 * behind it and the media folder it lies in. One test walks the grant path through the
 * write-settings prompt, the system settings screen and the storage prompt and request before the
 * ringtone is set. Others check the toasts that refuse a track and the error broadcast for an
 * unreadable file.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SET = "com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.belvotor.laguslanklengkap.SetRingtoneService.ERROR";

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio486684 a;

    private void launch(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Records only the actions of the SET and ERROR broadcasts.
        host.listen(intent -> broadcasts.add(intent.getAction()), SET, ERROR);
        a = Robolectric.buildActivity(Audio486684.class).setup().get();
        host.pump();
    }

    @Test
    public void eachTypeBecomesTheDefaultAsACopyOfTheTrackInItsOwnFolder() throws Exception {
        launch(true);
        // Row 0 is track1.mp3, so each default sound must hold exactly these bytes.
        byte[] track = Host.read(host.app.getAssets().open("track1.mp3"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            // Groups 1, 2 and 3 map to ringtone, notification and alarm, matching types and
            // folders at the same index.
            select(i + 1, 0);
            assertEquals(SET, broadcasts.get(i));
            assertSetTo(types[i], folders[i], track);
        }
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void writeSettingsPromptDeclinedDropsTheRequestAcceptedGoesOnToStorageAndTheRingtone() throws Exception {
        launch(false);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With write settings denied, choosing ringtone for row 1 shows the write-settings prompt,
        // and declining it starts nothing.
        select(1, 1);
        assertEquals(a.getString(R.string.write_settings_permission_request), prompt(AlertDialog.BUTTON_NEGATIVE));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A grant arriving after the decline has nothing left to carry out.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        // No storage request followed and no ringtone was set.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(1, 1);
        prompt(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        // Accepting opens the system's write-settings screen for this package.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.belvotor.laguslanklengkap"), settings.getData());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With rationale set, returning from settings shows the storage prompt before the
        // permission is requested.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(a.getString(R.string.file_save_permission_request), prompt(AlertDialog.BUTTON_POSITIVE));
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is made on the app first, then reported to the activity with the request's own
        // code and permissions.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(List.of(SET), broadcasts);
        // One SET broadcast, and the ringtone holds row 1's track2.mp3.
        assertSetTo(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Host.read(host.app.getAssets().open("track2.mp3")));
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneAreRefusedWithAToast() {
        launch(true);
        // Group 2 on row 3, the live stream, is refused with a toast naming the notification
        // sound.
        select(2, 3);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        // With no phone type, ringtone on row 0 is refused with the Wi-Fi toast.
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        // With external storage removed, an alarm sound is refused as well.
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        // None of the three refusals started the setting service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void unreadableTrackBroadcastsErrorAndSetsNothing() {
        launch(true);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.belvotor.laguslanklengkap.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.mp3", "Missing", null, AudioItem.Kind.ASSET));
        intent.putExtra("com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(intent);
        host.pump();
        assertEquals(List.of(ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /** A context menu item of the row, as the framework hands it to the activity. */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // The return value is ignored; effects are seen through broadcasts, toasts and prompts.
        a.onContextItemSelected(item);
        host.pump();
    }

    /** Clicks a button of the shown prompt and returns its message. */
    private String prompt(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String message = ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) d).getButton(button).performClick();
        host.pump();
        return message;
    }

    private void assertSetTo(int type, String folder, byte[] track) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The URI is the failure message, so a wrong one shows in the report.
        assertTrue(String.valueOf(uri), uri.toString().startsWith("content://media/"));
        assertArrayEquals(track, Host.read(host.app.getContentResolver().openInputStream(uri)));
        try (Cursor c = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // RELATIVE_PATH ends in a slash, for example "Ringtones/", which becomes "Ringtones",
            // the value of DIRECTORY_RINGTONES, once slashes are removed.
            assertTrue(c.getString(0), c.getString(0).replace("/", "").equals(folder));
        }
    }
}
