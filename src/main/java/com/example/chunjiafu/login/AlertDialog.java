/*
 * Builds a themed dialog from an inflated layout that holds a tip text and two buttons. The
 * Builder constructor creates the dialog and inflates the view once. setTitle and setButton then
 * fill that same view, and create wires the confirm button and returns the dialog built in the
 * constructor, so the setters belong before create.
 */
package com.example.chunjiafu.login;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.chunjiafu.R;

public class AlertDialog extends Dialog {
    public AlertDialog(Context context) {
        super(context);
    }

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }
   private Context context;

    public static class Builder{
        private Button sure;
        private Button cancel;
        private TextView textView;
        private AlertDialog dialog;
        private View view;
        private View.OnClickListener buttonClickListener;

        public Builder(Context context) {
            dialog = new AlertDialog(context, R.style.Theme_AppCompat_Dialog);
            view = LayoutInflater.from(context).inflate(R.layout.custom_inflater_dialog, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView = view.findViewById(R.id.tip_txt);
            sure = view.findViewById(R.id.sure);
            cancel = view.findViewById(R.id.cancel);
        }

        public Builder setTitle(String tip_txt){
            textView.setText(tip_txt);
            textView.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * The same label goes on both buttons. The listener is stored rather than attached, so
         * create can wrap it, and only the confirm button ever receives a click handler.
         */
        public Builder setButton(String button_txt, View.OnClickListener onClickListener){
            sure.setText(button_txt);
            cancel.setText(button_txt);
            buttonClickListener = onClickListener;
            return this;
        }

        public AlertDialog create(){
            // A click cancels the dialog first, then passes the inflated root view, not the
            // button, to the stored listener. With no listener set, the click just closes the
            // dialog.
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (buttonClickListener != null) buttonClickListener.onClick(view);
                }
            });
            dialog.setContentView(view);
            // The back key closes the dialog, but touches outside it do not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
