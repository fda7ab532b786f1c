/*
 * Drives the record page end to end under Robolectric: settings that persist, the order of
 * permission prompts, and a full capture from the first tap to a saved History row. Host takes the
 * system's part by binding RecordService and answering the capture intent. A camera and camcorder
 * profiles are registered because the recorder's bit rate is expected to come from a profile.
 * startRecording and assertStoppedAndSaved bracket each way of stopping, so both stop paths must
 * reach the same end state. A shadow recorder that opens its output file in prepare covers a
 * folder that cannot hold the recording.
 */
package com.lansanix.tools.screcord.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansanix.tools.screcord.Host;
import com.lansanix.tools.screcord.Model.History;
import com.lansanix.tools.screcord.PermissionRequestDialog;
import com.lansanix.tools.screcord.R;
import com.lansanix.tools.screcord.Service.RecordService;
import com.lansanix.tools.screcord.Utils.RecordConfigHelper;
import com.lansanix.tools.screcord.Utils.TimerHelper;
import com.lansanix.tools.screcord.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// NATIVE graphics: the history row that a stop leaves decodes its PNG thumbnail
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsCycleAndANewRecordPageShowsWhatIsStored() {
        Host.bindRecordService();
        MainActivity activity = Host.launch().get();
        // Each pair is the clickable view and the label view of one of the three voice settings.
        int[][] settings = {{R.id.voice_switch_v, R.id.voice_switch_tv},
                {R.id.voice_source_v, R.id.voice_source_tv}, {R.id.voice_watermark_v, R.id.voice_watermark_tv}};
        for (int[] setting : settings) {
            assertEquals("关闭", text(activity, setting[1]));
            // Each tap moves close, then open, then auto, then back to close, so four taps end on
            // open, matching codes 0, 1, 2 in RecordConfigHelper.
            for (String label : new String[]{"开启", "自动", "关闭", "开启"}) {
                activity.findViewById(setting[0]).performClick();
                assertEquals(label, text(activity, setting[1]));
            }
        }
        // One more tap moves the source setting to auto, so it differs from the other two.
        // quality_3 is stored as well.
        activity.findViewById(R.id.voice_source_v).performClick();
        activity.findViewById(R.id.quality_3).performClick();

        // A second launch builds a new activity and page, which must read the values back from
        // preferences.
        MainActivity again = Host.launch().get();
        assertTrue(((RadioButton) again.findViewById(R.id.quality_3)).isChecked());
        assertEquals("开启", text(again, R.id.voice_switch_tv));
        assertEquals("自动", text(again, R.id.voice_source_tv));
        assertEquals("开启", text(again, R.id.voice_watermark_tv));
    }

    @Test
    public void recordAsksForStorageThenAudioThenOverlayThenStartsTheCapture() {
        Host.bindRecordService();
        MainActivity activity = Host.launch().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        View record = activity.findViewById(R.id.record_iv);
        assertTrue(record.isEnabled());

        record.performClick();
        PermissionRequestDialog dialog = (PermissionRequestDialog) ShadowDialog.getLatestDialog();
        assertEquals("为应用正常使用，请允许文件与媒体权限", ((TextView) dialog.findViewById(R.id.permission_message_tv)).getText().toString());
        // The positive button closes the dialog and requests storage with request code 10.
        // Activity.requestPermissions starts the system request activity, so the request also
        // shows up as a started activity.
        dialog.findViewById(R.id.permission_positive_btn).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowActivity.getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record.performClick();
        dialog = (PermissionRequestDialog) ShadowDialog.getLatestDialog();
        assertEquals("为应用正常使用，请允许录音权限", ((TextView) dialog.findViewById(R.id.permission_message_tv)).getText().toString());
        // With storage granted, the next tap asks for audio. The negative button only closes the
        // dialog, and the last request recorded still carries code 10.
        dialog.findViewById(R.id.permission_negative_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(10, shadowActivity.getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record.performClick();
        dialog = (PermissionRequestDialog) ShadowDialog.getLatestDialog();
        assertEquals("为应用正常使用，请允许显示在其他应用的上层", ((TextView) dialog.findViewById(R.id.permission_message_tv)).getText().toString());
        // With audio granted, overlays come next. The positive button opens the overlay settings
        // screen for this package.
        dialog.findViewById(R.id.permission_positive_btn).performClick();
        Intent overlaySettings = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), overlaySettings.getData());

        ShadowSettings.setCanDrawOverlays(true);
        record.performClick();
        Intent capture = shadowActivity.getNextStartedActivityForResult().intent;
        // With every permission in place the tap asks nothing more and starts the screen-capture
        // intent. filterEquals ignores extras.
        assertTrue(capture.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()));
    }

    /**
     * Shared by the helpers below. service and controller are set by tapRecordAndGrant; path is
     * the recorder's output path, set by startRecording.
     */
    private RecordService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String path;

    /** Grants everything, taps record and answers the capture intent. */
    private void tapRecordAndGrant() throws Exception {
        // One back camera with a 720P and a 1080P profile. After quality_2 is picked,
        // startRecording expects the 1080P bit rate of 9_000_000, not the 720P bit rate of
        // 5_000_000.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, 2, 2, 5_000_000, 30, 1280, 720, 3, 96000, 44100, 2));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, 2, 2, 9_000_000, 30, 1920, 1080, 3, 96000, 44100, 2));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // The service is bound before launch, so the page gets its binder when it binds.
        service = Host.bindRecordService();
        controller = Host.launch();
        activity = controller.get();
        activity.findViewById(R.id.quality_2).performClick();

        activity.findViewById(R.id.record_iv).performClick();
        // Answers the capture request that the tap started, with RESULT_OK and a projection token.
        Host.grantCapture(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
    }

    /** Taps record, grants the capture and waits for the service to record. */
    private void startRecording() throws Exception {
        tapRecordAndGrant();
        // The service starts recording on its own after the grant, so the looper is idled until
        // isRunning() returns true.
        Host.idleUntil(service::isRunning);

        // mediaRecorder is private, so reflection is used to reach the recorder's shadow and read
        // its state, bit rate and output path.
        Field field = RecordService.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(service));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(9_000_000, recorder.getVideoEncodingBitRate());
        path = recorder.getOutputPath();
        assertEquals("停止录制", text(activity, R.id.record_tv));
        assertFalse(activity.findViewById(R.id.quality_1).isEnabled());
        // The timer ticks on its own thread once a second. Waiting for the first tick also makes
        // the saved duration at least 1.
        Host.idleUntil(() -> text(activity, R.id.timer_tv).equals("00:00:01"));
        assertNotNull(floatDot());
        // A frame read at time 0, as VideoUtils does, returns nothing in Robolectric unless a
        // frame is added here, and VideoUtils writes no file for a null bitmap. The stop checks
        // for a non-empty thumbnail file.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
    }

    /**
     * The dot is found among the window manager's views by its TextView text. Null means no dot is
     * showing.
     */
    private View floatDot() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("停止")) return view;
        }
        return null;
    }

    /** The History row, thumbnail and media scan that a stop leaves, the page reset, and pageID 1. */
    private void assertStoppedAndSaved() {
        assertFalse(service.isRunning());
        // The output path is the save folder plus digits, a dash, a date in History's format and
        // .mp4. Group 1 is the file name and group 2 the date.
        Matcher name = Pattern.compile(Pattern.quote(RecordConfigHelper.getSaveDirectory(app))
                + "(\\d+-(\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d)\\.mp4)").matcher(path);
        assertTrue(path, name.matches());
        List<History> rows = LitePal.order("id desc").find(History.class);
        assertEquals(1, rows.size());
        History row = rows.get(0);
        assertEquals(name.group(1), row.getName());
        assertEquals(path, row.getPath());
        assertEquals(name.group(2), row.getDate());
        assertTrue(row.getDuration() >= 1);
        // TimerHelper keeps its count after stop, so the row's duration must equal the seconds of
        // the run that just ended.
        assertEquals(TimerHelper.getInstance().getTime(), row.getDuration());
        File thumbnail = new File(app.getExternalCacheDir(), "Thumbnail/" + name.group(1).replace(".mp4", ".png"));
        assertEquals(thumbnail.getAbsolutePath(), row.getThumbnail());
        assertTrue(thumbnail.length() > 0);
        boolean scanned = false;
        // A media scan broadcast for the file's URI must be among every broadcast sent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())
                    && Uri.fromFile(new File(path)).equals(broadcast.getData());
        }
        assertTrue(scanned);

        // The page goes back to idle: timer reset to zero, start label shown, every quality radio
        // enabled, no dot.
        assertEquals("00:00:00", text(activity, R.id.timer_tv));
        assertEquals("开始录制", text(activity, R.id.record_tv));
        ViewGroup radios = activity.findViewById(R.id.resolution_rg);
        for (int i = 0; i < radios.getChildCount(); i++) assertTrue(radios.getChildAt(i).isEnabled());
        assertNull(floatDot());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pageID", 0));
        // newIntent hands the started intent to the running activity as onNewIntent, which
        // switches to the history page with the new row.
        controller.newIntent(next);
        Host.idle();
        assertTrue(activity.findViewById(R.id.history_rv).isShown());
        assertEquals(row.getName(), text(activity, R.id.history_filename_tv));
    }

    @Test
    public void recordThenTapRecordAgainStopsIntoAHistoryRow() throws Exception {
        startRecording();
        activity.findViewById(R.id.record_iv).performClick();
        assertStoppedAndSaved();
    }

    /** Opens the output file on prepare, as the device's recorder does, and throws its IOException. */
    @Implements(MediaRecorder.class)
    public static class ShadowFileOpeningRecorder extends ShadowMediaRecorder {
        /**
         * Runs in place of MediaRecorder.prepare. Opening the path for writing throws IOException
         * when the path cannot be a file.
         */
        @Implementation
        @Override
        protected void prepare() {
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // The shadow's prepare() declares no IOException. T is inferred as
                // RuntimeException here, and after erasure the cast does nothing, so the original
                // IOException is still thrown.
                ShadowFileOpeningRecorder.<RuntimeException>rethrow(e);
            }
            // Reached only when the file opened, so the shadow's normal prepared state follows.
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void rethrow(Throwable e) throws T {
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = ShadowFileOpeningRecorder.class)
    public void aRecordingFileThatCannotBeOpenedLeavesThePageIdle() throws Exception {
        // Replaces the Movies folder with a plain file of the same name, so no output path inside
        // it can be opened. delete() succeeds only while the folder is empty.
        File movies = new File(RecordConfigHelper.getSaveDirectory(app));
        assertTrue(movies.delete() && movies.createNewFile());
        tapRecordAndGrant();
        // The failure is reported through a toast, so the looper is idled until that toast
        // appears.
        Host.idleUntil(() -> "录制失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(service.isRunning());
        assertEquals("开始录制", text(activity, R.id.record_tv));
        assertTrue(activity.findViewById(R.id.quality_1).isEnabled());
        assertNull(floatDot());
    }

    @Test
    public void tapOnTheFloatingDotStopsTheSameWay() throws Exception {
        startRecording();
        // FloatDot removes itself before calling its listener. The end state must match the one
        // reached by tapping record again.
        floatDot().performClick();
        assertStoppedAndSaved();
    }
}
