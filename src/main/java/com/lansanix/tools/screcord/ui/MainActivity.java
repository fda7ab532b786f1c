package com.lansanix.tools.screcord.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lansanix.tools.screcord.R;
import com.lansanix.tools.screcord.dlg.ExitDlg;
import com.lansanix.tools.screcord.frg.HistoryFragment;
import com.lansanix.tools.screcord.frg.RecordFragment;

/**
 * Holds the record page and the history page in one container and shows one of them. The intent
 * extra "pageID" (0 record, 1 history) picks the page, on create and when the activity is brought
 * forward again. Back asks before the app exits.
 */
public class MainActivity extends AppCompatActivity {
    private final Fragment[] pages = new Fragment[2];
    private View[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a re-create, the manager has put back the pages under these tags; reusing them
        // keeps a second copy of each out of the container.
        pages[0] = fragmentManager.findFragmentByTag("page0");
        pages[1] = fragmentManager.findFragmentByTag("page1");
        if (pages[0] == null) pages[0] = new RecordFragment();
        if (pages[1] == null) pages[1] = new HistoryFragment();
        // tabs[i] must be the tab of pages[i].
        tabs = new View[]{findViewById(R.id.tab_record), findViewById(R.id.tab_history)};
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        showPage(getIntent().getIntExtra("pageID", 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so that a later getIntent() sees this pageID, not the launch one.
        setIntent(intent);
        showPage(intent.getIntExtra("pageID", 0));
    }

    /**
     * Shows page 0 (record) or 1 (history) and hides the other; a page is added the first time it
     * is shown. The tab of the page shown is disabled.
     */
    private void showPage(int pageID) {
        // Any id but 1, or a missing extra, shows the record page.
        int shown = pageID == 1 ? 1 : 0;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (pages[shown].isAdded()) {
            transaction.show(pages[shown]);
        } else {
            transaction.add(R.id.main_container, pages[shown], "page" + shown);
        }
        if (pages[1 - shown].isAdded()) {
            transaction.hide(pages[1 - shown]);
        }
        // commitNow, so isAdded() is already true on the next call; such a transaction can't go on
        // the back stack.
        transaction.commitNow();
        tabs[shown].setEnabled(false);
        tabs[1 - shown].setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // super isn't called, so Back alone never finishes the activity.
        ExitDlg.dlg(this);
    }
}
