/*
 * Checks the history page against rows that are saved straight into the LitePal database before
 * the page opens: row order, duration and date text, the empty panel, playing a row, and the
 * delete dialogs. openHistoryPage binds RecordService the way the system would and opens
 * MainActivity on page 1. The looper is idled after each step, so list changes are laid out before
 * the asserts run.
 */
package com.lansanix.tools.screcord.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lansanix.tools.screcord.HistoryActivity;
import com.lansanix.tools.screcord.Host;
import com.lansanix.tools.screcord.Model.History;
import com.lansanix.tools.screcord.R;
import com.lansanix.tools.screcord.VideoPlayerActivity;
import com.lansanix.tools.screcord.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// NATIVE graphics: rows decode their PNG thumbnails
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHistoryPage or by the HistoryActivity test. row() searches list, so both must be
     * set before it is called.
     */
    private Activity activity;
    private RecyclerView list;

    /** Saves a History row with a PNG thumbnail, and its video file when withFile. */
    private History save(String name, String date, int duration, boolean withFile) throws IOException {
        // The video lives in the root of the app's external files folder. When withFile is false,
        // the path is stored but no file exists there, which the tap and delete cases depend on.
        File video = new File(app.getExternalFilesDir(null), name);
        if (withFile) assertTrue(video.createNewFile());
        // Same name and folder scheme that RecordFragmentTest expects the recorder to use: the
        // video name with .png, under Thumbnail in the external cache.
        File thumbnail = new File(app.getExternalCacheDir(), "Thumbnail/" + name.replace(".mp4", ".png"));
        thumbnail.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        History history = new History();
        history.setName(name);
        history.setPath(video.getAbsolutePath());
        history.setDate(date);
        history.setDuration(duration);
        history.setThumbnail(thumbnail.getAbsolutePath());
        // save() returns false when the insert fails. A later save gets a higher id, and the page
        // lists higher ids first.
        assertTrue(history.save());
        return history;
    }

    private void openHistoryPage() {
        Host.bindRecordService();
        // pageID 1 selects the history page. setup() runs the activity from create to resume, and
        // idling lets posted list work finish.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("pageID", 1)).setup().get();
        Host.idle();
        list = activity.findViewById(R.id.history_rv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so pending adapter changes are laid out. Only laid-out children are searched, so
     * a row scrolled off screen would not be found.
     */
    private View row(String name) {
        Host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.history_filename_tv).equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Clicks the button of the newest AlertDialog that matches the given DialogInterface constant,
     * then idles so deletes and list reloads settle.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void listsRowsNewestFirstWithDurationAndDate() throws IOException {
        // The first row saved has a full date; the second has a date holding only the day.
        save("old.mp4", "2024-01-02-03-04-05", 150, true);
        save("new.mp4", "2024-01-02", 30, true);
        openHistoryPage();
        assertEquals(View.GONE, activity.findViewById(R.id.history_none_fl).getVisibility());
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("new.mp4", text(first, R.id.history_filename_tv));
        // 30 seconds shows as 1 minute and 150 seconds as 2, so the text is neither plain floor
        // division (which would give 0) nor the ceiling (which would give 3).
        assertEquals("1 分钟", text(first, R.id.history_duration_tv));
        // A date with only the day shows as empty text, while the full form shows the day plus
        // hours and minutes.
        assertEquals("", text(first, R.id.history_date_tv));
        View second = list.getChildAt(1);
        assertEquals("old.mp4", text(second, R.id.history_filename_tv));
        assertEquals("2 分钟", text(second, R.id.history_duration_tv));
        assertEquals("2024-01-02 03:04", text(second, R.id.history_date_tv));
    }

    @Test
    public void noRowsShowsTheEmptyPanelUntilTheShownPageReloads() throws IOException {
        openHistoryPage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_none_fl).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Hides the history page, saves a row while it is hidden, then shows the page again. The
        // new row must appear, so showing the page reloads from the database.
        activity.findViewById(R.id.tab_record).performClick();
        save("one.mp4", "2024-01-02-03-04-05", 60, true);
        activity.findViewById(R.id.tab_history).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.history_none_fl).getVisibility());
        row("one.mp4");
    }

    @Test
    public void tapOnARowWhoseFileExistsPlaysIt() throws IOException {
        History history = save("play.mp4", "2024-01-02-03-04-05", 90, true);
        openHistoryPage();
        row("play.mp4").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("play.mp4", intent.getStringExtra("fileName"));
        assertEquals(history.getPath(), intent.getStringExtra("filePath"));

        // Builds the player from the exact intent the tap started, to check that the extras reach
        // the VideoView and that it starts playing.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals("play.mp4", ((TextView) player.findViewById(R.id.video_name_tv)).getText().toString());
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_vv));
        assertEquals(history.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void tapOnARowWhoseFileIsGoneOffersToDeleteIt() throws IOException {
        // With withFile false the stored path points to nothing, so a tap offers deletion instead
        // of playback.
        History history = save("gone.mp4", "2024-01-02-03-04-05", 90, false);
        openHistoryPage();
        row("gone.mp4").performClick();
        // The positive button removes the database row and the thumbnail; with no rows left, the
        // empty panel returns.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(LitePal.order("id desc").find(History.class).isEmpty());
        assertFalse(new File(history.getThumbnail()).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_none_fl).getVisibility());
    }

    @Test
    public void longPressDeletesTheRecordOrTheRecordWithItsFile() throws IOException {
        // Three rows; the newest has no file. By id the list order is missing, with-file, then
        // record-only.
        History recordOnly = save("record-only.mp4", "2024-01-02-03-04-05", 90, true);
        History withFile = save("with-file.mp4", "2024-01-02-03-04-06", 90, true);
        save("missing.mp4", "2024-01-02-03-04-07", 90, false);
        openHistoryPage();

        row("record-only.mp4").performLongClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, LitePal.order("id desc").find(History.class).size());

        row("record-only.mp4").performLongClick();
        // The positive button removes the row and the thumbnail but leaves the video file in
        // place.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, LitePal.order("id desc").find(History.class).size());
        assertFalse(new File(recordOnly.getThumbnail()).exists());
        assertTrue(new File(recordOnly.getPath()).exists());
        assertEquals(2, list.getChildCount());

        row("with-file.mp4").performLongClick();
        // The neutral button also deletes the video file and shows the success toast. One row is
        // left.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(withFile.getPath()).exists());
        assertFalse(new File(withFile.getThumbnail()).exists());
        assertEquals(1, list.getChildCount());

        row("missing.mp4").performLongClick();
        // With no file to delete, the neutral button shows the failure toast and leaves the row in
        // both the database and the list.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, LitePal.order("id desc").find(History.class).size());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void historyActivityListsRowsAndOpensThePlayer() throws IOException {
        save("first.mp4", "2024-01-02-03-04-05", 90, true);
        // This row has no file, yet HistoryActivity still starts the player for it, unlike a tap
        // on the fragment's row.
        History newest = save("second.mp4", "2024-01-02-03-04-06", 90, false);
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = activity.findViewById(R.id.history_rv);
        assertEquals("second.mp4", text(list.getChildAt(0), R.id.history_filename_tv));
        assertEquals("first.mp4", text(list.getChildAt(1), R.id.history_filename_tv));

        row("second.mp4").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("second.mp4", intent.getStringExtra("fileName"));
        assertEquals(newest.getPath(), intent.getStringExtra("filePath"));
    }
}
