/*
 * Tests setting a track from the Audio615376 screen's context menu as the ringtone, notification
 * sound or alarm sound, and checks the outcome through broadcasts and the default-sound MediaStore
 * rows. launch mounts external storage, sets the WRITE_SETTINGS app-op, optionally grants the
 * storage permission, registers the receiver for SetRingtoneService's RINGTONE_SET and ERROR
 * broadcasts, and opens the screen through AppHost; close unregisters the receiver and destroys
 * the screen. The tests cover the three sound types, the two permission prompts that resume the
 * set once allowed, refusals for live streams, unmounted storage and missing telephony, and URL
 * tracks that are downloaded first.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.brameto.laguasbakbandmp3offline.stubs.StubHttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String SERVICE = "com.brameto.laguasbakbandmp3offline.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own AppHost
     * and broadcast list.
     */
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cutting off the service prefix records just "RINGTONE_SET" or "ERROR".
            SetRingtoneTest.this.broadcasts.add(intent.getAction().substring(SERVICE.length()));
        }
    };
    private ActivityController<Audio615376> controller;

    // The receivers go from the process-wide LocalBroadcastManager
    @After
    public void close() {
        // Every test here calls launch, directly or through setFromMenu, so controller is set when
        // this runs.
        LocalBroadcastManager.getInstance(this.host.app).unregisterReceiver(this.receiver);
        this.controller.pause().stop().destroy();
    }

    private void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is checked as an app-op, not a runtime permission; MODE_ERRORED is the
        // refused state.
        shadowOf(this.host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio615376 launch(boolean canWriteSettings, boolean storageGranted) {
        // Storage is mounted by default; only the refusal test unmounts it, to see the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(canWriteSettings);
        if (storageGranted) {
            shadowOf(this.host.app).grantPermissions(STORAGE);
        }
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the screen opens and is removed in close.
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(this.receiver, filter);
        this.controller = this.host.launch(Audio615376.class);
        return this.controller.get();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        this.host.settle();
    }

    /** The MediaStore row the default sound of this type names: title, folder, bytes of its file, type flags. */
    private String defaultSound(int type) {
        // Queries the content URI RingtoneManager reports as the current default of the given
        // type; moveToFirst fails the test if no row exists there.
        try (Cursor row = this.host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(
                this.host.app, type), new String[]{"title", "relative_path", "_data", "is_ringtone", "is_notification",
                "is_alarm"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // For example "Tone A Ringtones 8044 100": title, relative folder, length in bytes of
            // the stored file, then the is_ringtone, is_notification and is_alarm flags written
            // side by side.
            return row.getString(0) + " " + row.getString(1) + " " + new File(row.getString(2)).length() + " "
                    + row.getInt(3) + row.getInt(4) + row.getInt(5);
        }
    }

    private void setFromMenu(int item, int type, String expected) {
        // Row 0 with both permissions in place; exactly one RINGTONE_SET must come back.
        TrackMenu.choose(this.host, launch(true, true), 0, item);
        assertEquals("[RINGTONE_SET]", this.broadcasts.toString());
        assertEquals(expected, defaultSound(type));
    }

    @Test
    public void ringtone() {
        setFromMenu(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, "Tone A Ringtones 8044 100");
    }

    @Test
    public void notificationSound() {
        setFromMenu(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                "Tone A Notifications 8044 010");
    }

    @Test
    public void alarmSound() {
        setFromMenu(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, "Tone A Alarms 8044 001");
    }

    @Test
    public void withoutWriteSettings_asksThenOpensTheSettingsScreen_andSetsTheSoundOnReturn() {
        Audio615376 activity = launch(false, true);
        // Without write-settings access, OK on the explanation dialog starts the system settings
        // screen for a result with request code 50, and nothing is set until that result arrives.
        TrackMenu.choose(this.host, activity, 0, R.string.audio_context_menu_alarm_sound);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertTrue(this.broadcasts.isEmpty());

        allowWriteSettings(true);
        // The result code delivered is 0, so the set that follows rests on the app-op now being
        // allowed.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        this.host.settle();
        assertEquals("[RINGTONE_SET]", this.broadcasts.toString());
    }

    @Test
    public void withoutStoragePermission_explainsAndAsks_andSetsTheSoundOnceGranted() {
        Audio615376 activity = launch(true, false);
        // With a rationale required, an explanation dialog comes first, and only its OK button
        // leads to the permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        TrackMenu.choose(this.host, activity, 0, R.string.audio_context_menu_notification_sound);
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertTrue(this.broadcasts.isEmpty());

        shadowOf(this.host.app).grantPermissions(STORAGE);
        // Grant result 0 is PERMISSION_GRANTED, delivered with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        this.host.settle();
        assertEquals("[RINGTONE_SET]", this.broadcasts.toString());
    }

    @Test
    public void refusals_liveStream_storageNotMounted_ringtoneWithoutTelephony() throws Exception {
        // Row 0 is an asset tone and row 1 a live stream; a stream is refused with a toast naming
        // the sound type, here "alarm sound".
        TrackMenu.saveTracks(this.host.app, "tone_a.wav", "Tone A", "audio", "http://127.0.0.1:1/stream", "Radio", "stream");
        Audio615376 activity = launch(true, true);
        TrackMenu.choose(this.host, activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());

        // With external storage removed, the set is refused with a toast before any broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackMenu.choose(this.host, activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());

        // Ringtone is offered only with telephony: the device loses it while the user is asked for storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denying storage makes the ringtone choice request the permission; telephony is then
        // removed before the grant arrives, so the result is refused with the Wi-Fi toast and
        // nothing is broadcast.
        shadowOf(this.host.app).denyPermissions(STORAGE);
        TrackMenu.choose(this.host, activity, 0, R.string.audio_context_menu_ringtone);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        this.host.settle();
        assertTrue(this.broadcasts.isEmpty());
    }

    @Test
    public void urlTrack_isDownloadedAndSet_aCopyThatFailsBroadcastsError() throws Exception {
        // The server serves src/main/assets, so tone_b.wav downloads while gone.wav does not exist
        // there.
        StubHttpServer server = StubHttpServer.start(0, "src/main/assets", 128, "");
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        TrackMenu.saveTracks(this.host.app, base + "tone_b.wav", "Web tone", "audio", base + "gone.wav", "Gone", "audio");
        Audio615376 activity = launch(true, true);
        TrackMenu.choose(this.host, activity, 0, R.string.audio_context_menu_alarm_sound);
        TrackMenu.choose(this.host, activity, 1, R.string.audio_context_menu_notification_sound);
        server.stop();
        // The first choice downloads and sets; the failed download of the second sends ERROR and
        // leaves no default notification sound.
        assertEquals("[RINGTONE_SET, ERROR]", this.broadcasts.toString());
        // The downloaded copy is stored under the row's title, "Web tone", and has the same
        // 8044-byte length the asset tests expect.
        assertEquals("Web tone Alarms 8044 001", defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
