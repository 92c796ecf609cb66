/*
 * A dialog showing the loading layout with the custom dialog style.
 */
package com.example.chunjiafu.custom;

import android.app.Dialog;
import android.content.Context;

import com.example.chunjiafu.R;

/**
 * A non-cancelable loading dialog with the app's loading layout. (Screens declare fields of
 * this type; the shown loading dialogs come from AlertDialogUtils.)
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.alert_dialog_loading);
        // Neither the back key nor outside taps close it, so code must dismiss it.
        setCancelable(false);
    }
}
