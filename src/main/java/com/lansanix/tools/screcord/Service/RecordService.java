/*
 * Records the screen into a video file for clients bound in the same process. A client binds,
 * obtains the service through RecordBinder, hands in a MediaProjection with setMediaProjection,
 * then calls startRecord and stopRecord. startRecord reads size, dpi, quality and audio choice
 * from RecordConfigHelper, prepares the shared MediaRecorder and mirrors the screen onto its input
 * surface through a VirtualDisplay. stopRecord finalizes the file, releases the display and stops
 * the projection, and on success stores a History row, writes a thumbnail and asks the media
 * scanner to index the file. The running flag keeps start and stop paired; the recorder and a
 * background HandlerThread live from onCreate to onDestroy.
 */
package com.lansanix.tools.screcord.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.lansanix.tools.screcord.Model.History;
import com.lansanix.tools.screcord.Utils.RecordConfigHelper;
import com.lansanix.tools.screcord.Utils.TimerHelper;
import com.lansanix.tools.screcord.Utils.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordService extends Service {
    private final String TAG = "Service";
    private final String START_RECORD_BROADCAST_ACTION = "com.lansanix.tools.screcord.Service.startRecord";
    private final String STOP_RECORD_BROADCAST_ACTION = "com.lansanix.tools.screcord.Service.stopRecord";

    public RecordService() {
    }

    private RecordBinder binder = new RecordBinder();

    /**
     * Returns the service object itself, so bound clients call its public methods directly in the
     * same process.
     */
    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /* MediaProjection */
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private HandlerThread serviceThread;

    /* recording */
    private int width;
    private int height;
    private int dpi;
    private boolean running;
    private String filePath;
    private String fileName;
    private String stringDate;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored; recording begins only through the bound methods.
        return START_STICKY;//服务被系统杀死后会自动重建
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceThread = new HandlerThread("service_thread",
                android.os.Process.THREAD_PRIORITY_BACKGROUND); //开启一个后台线程
        serviceThread.start(); //执行线程
        running = false;
        // One recorder serves every recording: stopRecord and a failed prepare both reset it so
        // initRecorder can configure it again from scratch.
        mediaRecorder = new MediaRecorder(); //实例化MediaRecorder对象
    }

    @Override
    public void onDestroy() {
        serviceThread.quit();
        mediaRecorder.release();
        super.onDestroy();
    }

    public void setMediaProjection(MediaProjection projection) { mediaProjection = projection; }

    public boolean isRunning() {
        return running;
    }

    public void setConfig(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Returns false with no projection, while already recording or when the recorder cannot be
     * prepared. width, height and dpi are reread from RecordConfigHelper, so setConfig values do
     * not reach this recording.
     */
    public boolean startRecord() {
        if (mediaProjection == null || running) {
            return false;
        }
        width = RecordConfigHelper.getWidth(this);
        height = RecordConfigHelper.getHeight(this);
        dpi = RecordConfigHelper.getDpi(this);
        if (!initRecorder()) {
            return false;
        }
        // The recorder's surface exists only after prepare in initRecorder, and the display must
        // feed it before start so frames arrive from the first moment.
        createVirtualDisplay();
        mediaRecorder.start();
        // Set only after start returns, so if start throws the service still reports not running.
        running = true;
        return true;
    }

    public boolean stopRecord() {
        if (!running) {
            return false;
        }
        // Cleared first so a repeated call returns false even if the teardown below throws.
        running = false;
        boolean isSave = true;
        try {
            // MediaRecorder.stop throws when no valid media was captured, for example when stopped
            // right after starting; that file is unusable, so it is deleted and nothing is saved.
            mediaRecorder.stop();
        } catch (Exception e) {
            isSave = false;
            //停止录制失败时删除录屏文件
            try {
                File file = new File(filePath);
                if (file.exists()) file.delete();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // The recorder is stopped before its input display is released, and reset returns it to
        // idle for the next initRecorder.
        mediaRecorder.reset();
        virtualDisplay.release();
        mediaProjection.stop();

        //当录屏文件存在时执行相关操作
        if (isSave) {
            // All three steps share one try, so a failure in saveHistory also skips the thumbnail
            // and the scan; the method still returns true.
            try {
                saveHistory();
                // saveHistory records the thumbnail as this base name plus ".png" in the same
                // Thumbnail folder, so both places must stay in step with what saveBitmap writes.
                saveThumbnail(filePath, fileName.replace(".mp4",""));
                scanFile(this, filePath);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }
    private void saveThumbnail(String filePath, String fileName) {
        Bitmap bitmap = VideoUtils.getInstance().getVideoThumbnail(filePath, 512, 384, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        // getExternalCacheDir can return null when external storage is unavailable; the resulting
        // exception is caught in stopRecord.
        VideoUtils.getInstance().saveBitmap(bitmap, fileName, this.getExternalCacheDir().getAbsolutePath() + "/Thumbnail/");
    }

    private void saveHistory(){
        History history = new History();
        history.setDate(stringDate);
        history.setName(fileName);
        history.setPath(filePath);
        // Takes whatever value TimerHelper holds at the moment stopRecord runs.
        history.setDuration(TimerHelper.getInstance().getTime());
        history.setThumbnail(this.getExternalCacheDir().getAbsolutePath() + "/Thumbnail/" + fileName.replace(".mp4",".png"));
        // LitePal persists the row; HistoryActivity later lists these rows newest first.
        history.save();
    }
    private boolean initRecorder() {
        int quality = RecordConfigHelper.getQuality(this);
        CamcorderProfile profile = null;
        // Produces six dash-separated fields, the exact count HistoryActivity.formatDate requires
        // to show a date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        stringDate = formatter.format(date);
        // The directory string is joined with no separator added; with a clock reading of 1000 the
        // name is "1000-" plus the stamp plus ".mp4".
        filePath = RecordConfigHelper.getSaveDirectory(this) + currentTime + "-" + stringDate + ".mp4";
        fileName = currentTime + "-" + stringDate + ".mp4";
        try {
            // Quality 2 selects 1080p, 3 the device's highest profile, and any other value,
            // including 1, 720p; an unsupported profile throws and sends setup to the fallback
            // branch.
            switch (quality) {
                case 2:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    break;
                case 3:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                    break;
                default:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    break;
            }
            // The profile's frame size is replaced with the configured size so the encoded video
            // matches the virtual display.
            profile.videoFrameWidth = width;
            profile.videoFrameHeight = height;

            // Voice source 0 records from the CAMCORDER source; every other value uses DEFAULT.
            switch (RecordConfigHelper.getVoiceSource(this)) {
                case 0:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    break;
                case 1:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
                case 2:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
                default:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            ensureSaveDirectory(RecordConfigHelper.getSaveDirectory(this));
            mediaRecorder.setOutputFile(filePath);
            // setProfile must follow the source calls, since it sets the output format, encoders,
            // bit rate and frame rate in one step.
            mediaRecorder.setProfile(profile);

        } catch (RuntimeException e) {
            Log.d(TAG, "Failed to use default record config");
            e.printStackTrace();
            // Fallback bit rate in bits per second: quality 1 gives 3000000, 2 gives 10000000, 3
            // gives 14000000, and any other value keeps 12000000.
            int bitRate = 12000000;
            switch (quality) {
                case 1:
                    bitRate = 3000000;
                    break;
                case 2:
                    bitRate = 10000000;
                    break;
                case 3:
                    bitRate = 14000000;
                    break;
                default:
                    break;
            }
            // In this branch every voice source value maps to DEFAULT.
            switch (RecordConfigHelper.getVoiceSource(this)) {
                case 0:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
                case 1:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
                case 2:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
                default:
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    break;
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // The output format must be set before the video size and encoders, which
            // MediaRecorder only accepts after it.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            ensureSaveDirectory(RecordConfigHelper.getSaveDirectory(this));
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(30);

        }
        try {
            // On a prepare failure the recorder is reset for the next recording, and startRecord
            // returns false without starting it.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.reset();
            return false;
        }
        return true;
    }
    /**
     * Broadcasts a media-scan request so the new file shows up in media listings; a null path
     * sends nothing.
     */
    public void scanFile(Context context, String filePath) {
        if (filePath == null) {
            return;
        }
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(scanIntent);
    }

    private void createVirtualDisplay() {
        // AUTO_MIRROR copies the default display's content onto the recorder's surface at the
        // configured width, height and dpi, with no callback or handler.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen",
                width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    /**
     * mkdirs also creates missing parent folders; its boolean result is not checked.
     */
    private void ensureSaveDirectory(String filePath) {
        File saveDirectory = new File(filePath);
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
        }
    }
}
