/*
 * A dialog with a title, a message and two buttons, built from its layout in the constructor. The
 * setters return the dialog so calls can be chained. Each button passes its tap to whichever
 * listener was set last, and neither button dismisses the dialog itself; closing it is left to the
 * listener.
 */
package com.lansanix.tools.screcord;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Explains why a permission is needed. The positive button goes on to ask for it, the negative
 * one turns it down; what each does is the caller's OnClickBottomListener.
 */
public class PermissionRequestDialog extends Dialog {
    private final TextView titleTv;
    private final TextView messageTv;
    /**
     * Null until setOnClickBottomListener is called, and while it is null both buttons do nothing.
     */
    private OnClickBottomListener onClickBottomListener;

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    public PermissionRequestDialog(Context context) {
        super(context, R.style.myYsDialogTheme);
        setContentView(R.layout.dialog_permission_request);
        titleTv = findViewById(R.id.permission_title_tv);
        messageTv = findViewById(R.id.permission_message_tv);
        findViewById(R.id.permission_positive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        findViewById(R.id.permission_negative_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
    }

    /**
     * This overloads Dialog.setTitle: a String argument comes here and fills the layout's own
     * title view, while a CharSequence or a resource id still goes to Dialog's method.
     */
    public PermissionRequestDialog setTitle(String title) {
        titleTv.setText(title);
        return this;
    }

    public PermissionRequestDialog setMessage(String message) {
        messageTv.setText(message);
        return this;
    }

    public PermissionRequestDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }
}
