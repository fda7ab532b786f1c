/*
 * Drives the screen-recording page: it binds to RecordService, shows and saves the quality choice
 * and three voice and watermark settings, and starts or stops a recording. Starting runs through
 * checkPermission, the system screen-capture prompt, onActivityResult and then startRecord, which
 * hands a MediaProjection to the bound service after a one-second delay. The record button stays
 * disabled until onServiceConnected sets recordService, because the click handler uses that
 * reference directly. While recording, a TimerHelper listener feeds the elapsed time into
 * timer_tv. Either the record button or the floating dot stops the recording and starts
 * MainActivity with pageID 1.
 */
package com.lansanix.tools.screcord.frg;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanix.common.da.DyStar;
import com.lansanix.tools.screcord.BaseApplication;
import com.lansanix.tools.screcord.PermissionRequestDialog;
import com.lansanix.tools.screcord.R;
import com.lansanix.tools.screcord.Service.RecordService;
import com.lansanix.tools.screcord.Utils.FloatDot;
import com.lansanix.tools.screcord.Utils.RecordConfigHelper;
import com.lansanix.tools.screcord.Utils.TimerHelper;
import com.lansanix.tools.screcord.ui.MainActivity;

import java.util.Timer;

public class RecordFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request code that onActivityResult matches to recognise the screen-capture prompt's answer;
     * the storage and audio codes go to ActivityCompat.requestPermissions.
     */
    private static final int SCREEN_CAPTURE_CODE = 12;
    private static final int WRITE_EXTERNAL_STORAGE_CODE = 10;
    private static final int RECORD_AUDIO_CODE = 11;
    private static final int DRAW_OVERLAYS_CODE = 13;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private RecordService recordService;
    private Timer timer = new Timer();
    private FloatDot floatDot;
    private static final String TAG = "RecordFragment";
    private TextView title_tv;
    private TextView timer_tv;
    private TextView record_tv;
    private ImageView startRecord_iv;
    private RadioGroup resolution_rg;
    private LinearLayout voice_switch_v;
    private LinearLayout voice_source_v;
    private LinearLayout voice_watermark_v;
    private TextView voice_switch_tv;
    private TextView voice_source_tv;
    private TextView voice_watermark_tv;
    private View view;
    /**
     * When WRITE_EXTERNAL_STORAGE is missing, both storage permissions are requested together,
     * although checkPermission only checks the write permission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * The application instance is used for reading and saving settings, toasts, the service intent
     * and inflating the floating dot.
     */
    Context mContext = BaseApplication.getInstance();

    /**
     * Looks views up in the inflated layout, so it must run after onCreateView sets view. The
     * record button starts disabled and is enabled only in onServiceConnected, since onClick calls
     * recordService without a null check.
     */
    private void initView() {
        title_tv = view.findViewById(R.id.title_record);

        timer_tv = view.findViewById(R.id.timer_tv);
        record_tv = view.findViewById(R.id.record_tv);
        startRecord_iv = view.findViewById(R.id.record_iv);
        resolution_rg = view.findViewById(R.id.resolution_rg);
        voice_switch_v = view.findViewById(R.id.voice_switch_v);
        voice_source_v = view.findViewById(R.id.voice_source_v);
        voice_watermark_v = view.findViewById(R.id.voice_watermark_v);
        voice_switch_tv = view.findViewById(R.id.voice_switch_tv);
        voice_source_tv = view.findViewById(R.id.voice_source_tv);
        voice_watermark_tv = view.findViewById(R.id.voice_watermark_tv);
        startRecord_iv.setEnabled(false);
    }

    private void initListener() {
        resolution_rg.setOnCheckedChangeListener(this);
        startRecord_iv.setOnClickListener(this);
        voice_switch_v.setOnClickListener(this);
        voice_source_v.setOnClickListener(this);
        voice_watermark_v.setOnClickListener(this);
    }

    /**
     * Loads into the fra_home_bls_ll container only when DyStar.get().isad() returns true, passing
     * the value stored under "bann_code" and the sizes 600 and 120. It reads view, so it must run
     * after the layout is inflated.
     */
    private void loadBls(){
        // 广告位
        if (DyStar.get().isad()) {
            DyStar.get().getCsjBls().loadAd(
                    getActivity(),
                    view.findViewById(R.id.fra_home_bls_ll),
                    DyStar.get().gother("bann_code"),600,120);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the radio button and the three labels match the stored values
        // each time the page comes back.
        configView();
    }

    /**
     * Maps each stored code to the UI. Quality 1 to 3 selects the matching radio button, and each
     * 0/1/2 code picks the close, open or auto label. Any other code matches no case and leaves
     * that view unchanged. Checking a radio button fires onCheckedChanged, which writes the same
     * quality back.
     */
    private void configView() {
        // resolution
        int resolutionCode = RecordConfigHelper.getQuality(mContext);
        switch (resolutionCode) {
            case 1:
                resolution_rg.check(R.id.quality_1);
                break;
            case 2:
                resolution_rg.check(R.id.quality_2);
                break;
            case 3:
                resolution_rg.check(R.id.quality_3);
                break;
        }
        // voice switch 0: Close, 1: Open, 2: Auto
        int voiceSwitchCode = RecordConfigHelper.getVoiceSwitch(mContext);
        switch (voiceSwitchCode) {
            case 0:
                voice_switch_tv.setText(R.string.setting_close);
                break;
            case 1:
                voice_switch_tv.setText(R.string.setting_open);
                break;
            case 2:
                voice_switch_tv.setText(R.string.setting_auto);
                break;
        }
        // source 0: Close, 1: Open, 2: Auto
        int voiceSourceCode = RecordConfigHelper.getVoiceSource(mContext);
        switch (voiceSourceCode) {
            case 0:
                voice_source_tv.setText(R.string.setting_close);
                break;
            case 1:
                voice_source_tv.setText(R.string.setting_open);
                break;
            case 2:
                voice_source_tv.setText(R.string.setting_auto);
                break;
        }
        // watermark switch 0: Close, 1: Open, 2: Auto
        int voiceWaterCode = RecordConfigHelper.getVoiceWatermark(mContext);
        switch (voiceWaterCode) {
            case 0:
                voice_watermark_tv.setText(R.string.setting_close);
                break;
            case 1:
                voice_watermark_tv.setText(R.string.setting_open);
                break;
            case 2:
                voice_watermark_tv.setText(R.string.setting_auto);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The projection manager is fetched first because onClick and startRecord both use it.
        projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        view = inflater.inflate(R.layout.fragment_record, container, false);
        // loadBls, initView and initListener all read view, so they must follow the inflate.
        loadBls();
        initView();
        initListener();
        Intent recordIntent = new Intent(mContext, RecordService.class);
        // BIND_AUTO_CREATE creates RecordService if it is not already running. The connection
        // callback arrives later and enables the record button.
        getActivity().bindService(recordIntent, connection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the timer listener and cancels the timer before unbinding. Setting connection to
        // null afterwards makes onDetach skip a second unbindService for the same binding.
        TimerHelper.getInstance().unregisterListener();
        timer.cancel();
        getActivity().unbindService(connection);
        connection = null;
    }

    /**
     * Called only from onActivityResult once the user approves the capture prompt. It locks the
     * resolution buttons, sends a local broadcast carrying the prompt's resultCode and data, and
     * moves the task to the back. One second later, on the UI thread, it builds the
     * MediaProjection and asks the bound service to record.
     */
    private void startRecord(final int resultCode, final Intent data) {
        for (int i = 0; i < resolution_rg.getChildCount(); i++) {
            resolution_rg.getChildAt(i).setEnabled(false);
        }
        final Intent serviceIntent = new Intent("com.lansanix.screcord.record.start");
        serviceIntent.putExtra("resultCode", resultCode);
        serviceIntent.putExtra("data", data);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(serviceIntent);
        record_tv.setText(R.string.stop_recording);
        getActivity().moveTaskToBack(true);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The sleep leaves a one-second gap between sending the task to the back and
                // creating the projection.
                SystemClock.sleep(1000);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getMediaProjection takes the resultCode and data returned by the capture
                        // prompt. The service receives the projection before startRecord is
                        // called, and only a true result starts the elapsed timer.
                        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        recordService.setMediaProjection(mediaProjection);
                        if (recordService.startRecord()) {
                            TimerHelper.getInstance().start();
                        } else {
                            // Nothing records, so the page goes back to its idle state.
                            TimerHelper.getInstance().unregisterListener();
                            for (int i = 0; i < resolution_rg.getChildCount(); i++) {
                                resolution_rg.getChildAt(i).setEnabled(true);
                            }
                            record_tv.setText(R.string.start_recording);
                            if (floatDot != null) {
                                floatDot.dismiss();
                            }
                            Toast.makeText(mContext, "录制失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
        Toast.makeText(mContext, "开始录制", Toast.LENGTH_SHORT).show();
        // The listener is registered synchronously on the UI thread, so it is in place before the
        // delayed runnable calls TimerHelper.start(). timeUpdate posts to the UI thread before
        // touching timer_tv, while timeStop sets the text directly.
        TimerHelper.getInstance().registerListener(new TimerHelper.TimerUpdate() {
            @Override
            public void timeUpdate(final String timeString, int timerMs) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timer_tv.setText(timeString);
                    }
                });
            }

            @Override
            public void timeStop(int timerMs) {
                timer_tv.setText("00:00:00");
            }
        });
        // The overlay permission is a runtime setting from API 23 (M) onward. Below that, or
        // without the permission, no dot is shown and recording can only be stopped from the
        // record button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(mContext)) {
                DisplayMetrics metric = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
                View floatView = LayoutInflater.from(mContext).inflate(R.layout.view_float_dot, null);
                floatDot = new FloatDot(getActivity().getWindowManager(), floatView);
                floatDot.setWidthAndHeight(200, 200);
                // The dot is 200 by 200 and is placed using the full screen width and half the
                // height. For example, a 1080 by 2340 pixel screen gives (1080, 1170).
                floatDot.setPosition(metric.widthPixels, metric.heightPixels / 2);
                // Tapping the dot stops the timer and the recording, unlocks the resolution
                // buttons, resets the labels and starts MainActivity with pageID 1, much like the
                // stop branch in onClick.
                floatDot.setOnClickListener(new FloatDot.FloatDotOnClickListener() {
                    @Override
                    public void onClick() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TimerHelper.getInstance().stop();
                                TimerHelper.getInstance().unregisterListener();
                                recordService.stopRecord();
                                timer_tv.setText("00:00:00");
                                for (int i = 0; i < resolution_rg.getChildCount(); i++) {
                                    resolution_rg.getChildAt(i).setEnabled(true);
                                }
                                record_tv.setText(R.string.start_recording);

                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("pageID", 1);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }
                });
                floatDot.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an approved screen-capture result starts recording. A cancelled prompt, or the
        // overlay settings screen opened with request code 0, just reaches super.
        if (requestCode == SCREEN_CAPTURE_CODE && resultCode == RESULT_OK) {
            startRecord(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers are not acted on here. After granting, the user taps the record
        // button again and checkPermission checks everything once more.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinds only if onDestroy has not already done so, since onDestroy clears connection
        // after its own unbind.
        if (connection != null) {
            getActivity().unbindService(connection);
        }
    }

    /**
     * Binding completes asynchronously. Once the RecordBinder arrives, the service reference is
     * stored and the record button becomes usable. A disconnect leaves recordService as it was.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
            recordService = binder.getRecordService();
            startRecord_iv.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Checks storage write, then audio, then the overlay permission on API 23 and above. It stops
     * at the first one missing, shows a dialog for it and returns false, so one tap asks for at
     * most one permission. The positive button requests the runtime permission or opens the
     * overlay settings. A true result means all checks passed and capture may begin.
     */
    public boolean checkPermission() {
        int writeStoragePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            final PermissionRequestDialog permissionRequestDialog = new PermissionRequestDialog(getContext());
            permissionRequestDialog.setTitle("提示")
                    .setMessage("为应用正常使用，请允许文件与媒体权限").setOnClickBottomListener(new PermissionRequestDialog.OnClickBottomListener() {
                @Override
                public void onPositiveClick() {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            PERMISSIONS_STORAGE,
                            WRITE_EXTERNAL_STORAGE_CODE
                    );

                    permissionRequestDialog.dismiss();
                }

                @Override
                public void onNegtiveClick() {
                    permissionRequestDialog.dismiss();
                }
            }).show();
            return false;
        }
        int recordAudioPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            final PermissionRequestDialog permissionRequestDialog = new PermissionRequestDialog(getContext());
            permissionRequestDialog.setTitle("提示")
                    .setMessage("为应用正常使用，请允许录音权限").setOnClickBottomListener(new PermissionRequestDialog.OnClickBottomListener() {
                @Override
                public void onPositiveClick() {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_CODE);
                    permissionRequestDialog.dismiss();
                }

                @Override
                public void onNegtiveClick() {
                    permissionRequestDialog.dismiss();
                }
            }).show();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mContext)) {
                final PermissionRequestDialog permissionRequestDialog = new PermissionRequestDialog(getContext());
                permissionRequestDialog.setTitle("提示")
                        .setMessage("为应用正常使用，请允许显示在其他应用的上层").setOnClickBottomListener(new PermissionRequestDialog.OnClickBottomListener() {

                    @Override
                    public void onPositiveClick() {
                        // The package: URI, built from this app's package name, opens this app's
                        // own entry in the overlay permission settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, 0);
                        permissionRequestDialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        permissionRequestDialog.dismiss();
                    }
                }).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_iv:
                // isRunning decides whether the button stops or starts a recording. recordService
                // is non-null here because the button is only enabled after the service connects.
                if (recordService.isRunning()) {
                    TimerHelper.getInstance().stop();
                    TimerHelper.getInstance().unregisterListener();
                    timer_tv.setText("00:00:00");
                    recordService.stopRecord();
                    resolution_rg.setEnabled(true);
                    Toast.makeText(mContext, "停止录制", Toast.LENGTH_SHORT).show();
                    record_tv.setText(R.string.start_recording);
                    // The dot exists only if startRecord could create it, so both the null check
                    // and the isShowing check are needed before dismissing it.
                    if (floatDot != null && floatDot.isShowing()) {
                        floatDot.dismiss();
                    }
                    for (int i = 0; i < resolution_rg.getChildCount(); i++) {
                        resolution_rg.getChildAt(i).setEnabled(true);
                    }
                    // pageID 1 is passed in the extras so MainActivity can open on a specific page
                    // after the stop.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("pageID", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // Capture starts only after every check in checkPermission passes. The system
                    // prompt's answer comes back through onActivityResult.
                    if (checkPermission()) {
                        Intent captureIntent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(captureIntent, SCREEN_CAPTURE_CODE);
                    }
                }
                break;
            case R.id.voice_switch_v:
                // Each tap cycles the stored code 0, 1, 2 and back to 0; for example, 2 becomes 3,
                // which wraps to 0. configView then refreshes the label.
                int switchCode = RecordConfigHelper.getVoiceSwitch(mContext);
                switchCode += 1;
                if (3 == switchCode)
                    switchCode = 0;
                RecordConfigHelper.setVoiceSwitch(mContext, switchCode);

                configView();
                break;
            case R.id.voice_source_v:
                // Same 0-1-2 cycle as the voice switch, applied to the source setting.
                int sourceCode = RecordConfigHelper.getVoiceSource(mContext);
                sourceCode += 1;
                if (3 == sourceCode)
                    sourceCode = 0;
                RecordConfigHelper.setVoiceSource(mContext, sourceCode);

                configView();
                break;
            case R.id.voice_watermark_v:
                // Same 0-1-2 cycle, applied to the watermark setting.
                int waterCode = RecordConfigHelper.getVoiceWatermark(mContext);
                waterCode += 1;
                if (3 == waterCode)
                    waterCode = 0;
                RecordConfigHelper.setVoiceWatermark(mContext, waterCode);

                configView();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores quality code 1, 2 or 3 for the selected radio button; any other id is ignored and
        // nothing is saved.
        switch (checkedId) {
            case R.id.quality_1:
                RecordConfigHelper.setQuality(mContext, 1);
                break;
            case R.id.quality_2:
                RecordConfigHelper.setQuality(mContext, 2);
                break;
            case R.id.quality_3:
                RecordConfigHelper.setQuality(mContext, 3);
                break;
        }
    }
}
