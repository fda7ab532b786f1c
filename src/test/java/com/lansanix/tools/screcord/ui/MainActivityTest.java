/*
 * Robolectric tests of how MainActivity switches pages and handles back. Host.bindRecordService
 * runs before each test. The page on screen is read from whether the record page's timer_tv or the
 * history page's history_tb is shown. A pageID of 1, given either at creation or in a later
 * intent, selects history, and clicking tab_record or tab_history switches pages. Back must open a
 * dialog instead of finishing, and that dialog's positive button closes it while the activity
 * stays open.
 */
package com.lansanix.tools.screcord.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.lansanix.tools.screcord.Host;
import com.lansanix.tools.screcord.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.bindRecordService();
    }

    private static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as hidden, and isShown is false unless the view and every ancestor
        // are visible, so a page hidden by its container reads false.
        return view != null && view.isShown();
    }

    private static boolean recordShown(MainActivity activity) {
        return shown(activity, R.id.timer_tv);
    }

    private static boolean historyShown(MainActivity activity) {
        return shown(activity, R.id.history_tb);
    }

    @Test
    public void launcherOpensRecordPageAndPageIdBroughtForwardShowsHistory() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        assertTrue(recordShown(activity));
        assertFalse(historyShown(activity));

        // newIntent hands the intent to the running activity, so this checks that the same
        // instance switches to history.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("pageID", 1));
        assertTrue(historyShown(activity));
        assertFalse(recordShown(activity));

        activity.findViewById(R.id.tab_record).performClick();
        assertTrue(recordShown(activity));
    }

    @Test
    public void createdWithPageIdOneShowsHistoryAndTabSwitchesBack() {
        // setup() drives create, start and resume with pageID already in the launch intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("pageID", 1)).setup().get();
        assertTrue(historyShown(activity));

        activity.findViewById(R.id.tab_record).performClick();
        assertTrue(recordShown(activity));
        assertFalse(historyShown(activity));
        activity.findViewById(R.id.tab_history).performClick();
        assertTrue(historyShown(activity));
    }

    @Test
    public void backAsksBeforeExitAndPositiveClosesTheDialog() {
        MainActivity activity = Host.launch().get();
        activity.onBackPressed();
        // The dialog that onBackPressed opened is the latest one Robolectric has tracked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.tv_positive).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
