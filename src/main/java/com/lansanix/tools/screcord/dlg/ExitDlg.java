/*
 * Builds and shows an exit-confirmation dialog over the given activity. It inflates the dialog's
 * layout, applies a theme looked up by name, optionally loads a banner into it, and wires two
 * buttons: one ends the whole process, the other only closes the dialog.
 */
package com.lansanix.tools.screcord.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.common.da.DyStar;
import com.lansanix.common.util.MyDrawable;
import com.lansanix.tools.screcord.R;

public class ExitDlg {
    public static void dlg(Activity activity){
        View dialogView = activity.getLayoutInflater().inflate(R.layout.my_dialog_exit, null);

        int myYsDialogTheme = MyDrawable.getStyleId(activity,"myYsDialogTheme");
        Dialog mDialog = new Dialog(activity, myYsDialogTheme);
        // Taps outside the dialog do not dismiss it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setContentView(dialogView);



        // The banner is loaded into exit_bls_line only when isad() is true; otherwise the
        // container stays as inflated.
        if (DyStar.get().isad()){
            System.out.println("test>>>测试");
            ViewGroup bannerContainer = dialogView.findViewById(R.id.exit_bls_line);

            DyStar.get().getCsjBls().loadAd(activity,bannerContainer,DyStar.get().gother("bann_code"),300,75);
        }

        mDialog.show();


        TextView cancelT = dialogView.findViewById(R.id.tv_cancel);
        // The cancel label quits the app: it dismisses the dialog first, then System.exit(0) ends
        // the process with status 0.
        cancelT.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        System.exit(0);
                    }
                });

        TextView positiveT = dialogView.findViewById(R.id.tv_positive);
        positiveT.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
    }
}
