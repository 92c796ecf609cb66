/*
 * Builds and shows non-cancelable AlertDialogs whose window content is replaced by an inflated
 * custom layout: two-button confirm dialogs, a login prompt, two loading spinners and a
 * bottom-anchored notice. Each show method creates a new builder and dialog, stores them in the
 * static fields, calls show() and only then inflates the layout and sets it as the window content.
 * Button clicks go to the two static listeners together with the dialog captured at show time, so
 * whether to dismiss is up to the listener. All state is static, so every instance and every shown
 * dialog shares the same listeners.
 */
package com.example.chunjiafu.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.chunjiafu.R;

/**
 * 显示alertdialog的工具类
 */
public class AlertDialogUtils {
	/**
	 * Read at click time, not at show time, so replacing it changes the handler of dialogs already
	 * on screen; while null, the two-button dialogs' buttons do nothing and nothing in this class
	 * dismisses them.
	 */
	public static OnDialogButtonClickListener mOnDialogButtonClickListener;
	/**
	 * Same pattern for the single button of the integral notice dialog.
	 */
	public static OnDialogKnowButtonListener mOnDialogKnowButtonListener;
	/**
	 * Holds only the most recently shown dialog, because each show method overwrites it. The
	 * button callbacks receive the dialog whose button was pressed, not this field.
	 */
	public static AlertDialog alert;
	public static AlertDialog.Builder builder;
	private static View view_custom;// 自定义的根视图
	/**
	 * Only showLoginDialog assigns these two, so they refer to the buttons of the last login
	 * dialog shown.
	 */
	public static Button dialog_cancelBtn;
	public static Button dialog_confirmBtn;
	public static TextView tv_dialog_title;// 标题
	public static TextView tv_dialog_content;// 内容
	

	/**
	 * Every call returns a new object, but since all fields are static the instances are only a
	 * way to call the two instance setters.
	 */
	public static AlertDialogUtils getInstance() {
		return new AlertDialogUtils();
	}

	// 显示确认对话框
	public static void showConfirmDialog(final Context context, String title,
			String content) {
		builder = new AlertDialog.Builder(context);
		alert = builder.create();
		// Captured locally so the click handlers keep this dialog even after a later show call
		// overwrites alert.
		final AlertDialog dialog = alert;
		// show() runs first because AlertDialog installs its own content view when it is first
		// shown; setting the custom view afterwards replaces it, while setting it before would be
		// overwritten.
		alert.show();

		// Inflated without a parent, so layout params on the layout's root element are not
		// applied.
		view_custom = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_defaut, null, false);
		tv_dialog_title = view_custom.findViewById(R.id.title);
		tv_dialog_title.setText(title);
		tv_dialog_content = view_custom.findViewById(R.id.content);
		tv_dialog_content.setText(content);
		// Back key and outside touches no longer close it, so the only way out is a listener that
		// dismisses the dialog it receives.
		alert.setCancelable(false);
		view_custom.findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnDialogButtonClickListener != null) {
							mOnDialogButtonClickListener
									.onNegativeButtonClick(dialog);
						}
					}
				});

		view_custom.findViewById(R.id.comfirm_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnDialogButtonClickListener != null) {
							mOnDialogButtonClickListener
									.onPositiveButtonClick(dialog);
						}
					}
				});
		alert.getWindow().setContentView(view_custom);
	}
	/**
	 * Same as the three-argument version but also relabels both buttons; the buttons are kept in
	 * locals rather than the static fields.
	 */
	public static void showConfirmDialog(final Context context, String title,
			String content,String confirmTxt,String cancelTxt) {
		builder = new AlertDialog.Builder(context);
		alert = builder.create();
		final AlertDialog dialog = alert;
		alert.show();
		
		view_custom = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_defaut, null, false);
		tv_dialog_title = view_custom.findViewById(R.id.title);
		tv_dialog_title.setText(title);
		tv_dialog_content = view_custom.findViewById(R.id.content);
		tv_dialog_content.setText(content);
		alert.setCancelable(false);
		Button confirmBtn = view_custom.findViewById(R.id.comfirm_btn);
		Button cancelBtn = view_custom.findViewById(R.id.cancel_btn);
		confirmBtn.setText(confirmTxt);
		cancelBtn.setText(cancelTxt);
		cancelBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnDialogButtonClickListener != null) {
							mOnDialogButtonClickListener
									.onNegativeButtonClick(dialog);
						}
					}
				});
		
		confirmBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnDialogButtonClickListener != null) {
							mOnDialogButtonClickListener
									.onPositiveButtonClick(dialog);
						}
					}
				});
		alert.getWindow().setContentView(view_custom);
	}

	// 显示未登录的对话框
	public static void showLoginDialog(final Context context) {
		builder = new AlertDialog.Builder(context);
		alert = builder.create();
		final AlertDialog dialog = alert;
		alert.show();

		view_custom = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_defaut, null, false);
		tv_dialog_title = view_custom.findViewById(R.id.title);
		tv_dialog_title.setText("提示");
		tv_dialog_content = view_custom.findViewById(R.id.content);
		tv_dialog_content.setText("检测还未登录?");
		dialog_cancelBtn = view_custom.findViewById(R.id.cancel_btn);
		dialog_cancelBtn.setText("暂不登录");
		dialog_confirmBtn = view_custom.findViewById(R.id.comfirm_btn);
		dialog_confirmBtn.setText("去登录");
		// Only this dialog makes the tip image visible; the others leave that view as the layout
		// defines it.
		view_custom.findViewById(R.id.iv_dialog_tip).setVisibility(View.VISIBLE);
		alert.setCancelable(false);
		dialog_cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDialogButtonClickListener != null) {
					mOnDialogButtonClickListener
							.onNegativeButtonClick(dialog);
				}
			}
		});

		dialog_confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDialogButtonClickListener != null) {
					mOnDialogButtonClickListener
							.onPositiveButtonClick(dialog);
				}
			}
		});
		alert.getWindow().setContentView(view_custom);
	}

	// 显示正在加载对话框
	public static AlertDialog showLoadingDialog(Context context) {
		// Has no buttons and no listener; the caller must keep the returned dialog and dismiss it,
		// since it cannot be cancelled.
		builder = new AlertDialog.Builder(context,R.style.CustomDialog);
		alert = builder.create();
		alert.show();
		alert.setCancelable(false);
		view_custom = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_loading, null, false);
		alert.getWindow().setContentView(view_custom);
		return alert;

	}

	// 显示正在加载对话框（窗口水平偏移）
	public static AlertDialog showLoadingDialog2(Context context) {
		builder = new AlertDialog.Builder(context,R.style.CustomDialog);
		alert = builder.create();
		// Attributes are edited in place before show(), so the window is added with a horizontal
		// offset of 110 pixels and no vertical offset.
		WindowManager.LayoutParams params = alert.getWindow().getAttributes();
		params.x = 110;
		params.y = 0;
		alert.show();
		alert.setCancelable(false);
		view_custom = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_loading, null, false);
		alert.getWindow().setContentView(view_custom);
		return alert;

	}

	// 积分提醒，显示在底部
	public static AlertDialog showIntegralNoticeDialog(Context context) {
		builder = new AlertDialog.Builder(context, R.style.Dialog);
		alert = builder.create();
		final AlertDialog dialog = alert;
		alert.show();
		alert.setCancelable(false);
		Window window = alert.getWindow();
		// Gravity is set on the window after show(), moving the dialog to the bottom edge.
		window.setGravity(Gravity.BOTTOM);
		view_custom = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_integral_notice, null, false);
		view_custom.findViewById(R.id.doKnowBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the dialog captured at show time; with no listener the button does
				// nothing.
				if(mOnDialogKnowButtonListener!=null){
					mOnDialogKnowButtonListener.onDoKnowButtonClick(dialog);
				}
			}
		});
		alert.getWindow().setContentView(view_custom);
		return alert;
	}

	/**
	 * Both callbacks receive the dialog whose button was pressed, which is the handle for
	 * dismissing it.
	 */
	public interface OnDialogButtonClickListener {
		void onPositiveButtonClick(AlertDialog dialog);

		void onNegativeButtonClick(AlertDialog dialog);
	}
	public interface OnDialogKnowButtonListener{
		void onDoKnowButtonClick(AlertDialog dialog);
	}

	/**
	 * Although an instance method, it writes the static field, so it replaces the listener for
	 * every dialog, including ones already shown.
	 */
	public void setMonDialogButtonClickListener(
			OnDialogButtonClickListener listener) {
		mOnDialogButtonClickListener = listener;
	}
	public void setMonDialogKnowButtonListener(OnDialogKnowButtonListener listener){
		mOnDialogKnowButtonListener = listener;
	}

}
