/*
 * Static helpers shared across screens: format checks, a network check, toasts that hop to the
 * main thread, a one-second click debounce, and ListView sizing. The public boolean fields are
 * process-wide state that screens set and read. They start false whenever the process starts.
 */
package com.example.chunjiafu.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.chunjiafu.custom.AlertDialogUtils;

/**
 * Input checks, click debounce, toasts and the process-wide flags screens share.
 */
public class InfoVerify {
    private static final long CLICK_INTERVAL = 1000;
    /**
     * When isFastClick last allowed a click. Starting at 0 lets the first click through.
     */
    private static long lastClickTime = 0;

    public static boolean isHasLogins = false;
    public static boolean isCanClicked = false;
    public static boolean isCanChangePwd = false;
    public static boolean isCanAfterSale = false;
    public static boolean isGlobalRefresh = false;
    public static boolean isHaveOrderGoodId = false;

    public static boolean isConnectedNet(Context context) {
        // No connectivity service and no active network both count as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A centred short toast; safe from any thread (it is shown on the main thread). */
    public static void midToast(final Context context, final String text) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast from holding an activity.
                Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };
        // On the main thread the toast shows at once. Otherwise it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /** True when the click may go ahead: the previous allowed click was at least 1 s ago. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Refused clicks don't move lastClickTime, so the window runs from the last allowed click.
        // With one allowed at 0 ms, a click at 600 ms is refused and one at 1000 ms is allowed.
        if (now - lastClickTime >= CLICK_INTERVAL) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /** A mainland mobile number: 11 digits starting with 13-19. */
    public static boolean isMobileNO(String mobile) {
        // "13812345678" passes. "12812345678" and numbers of 10 or 12 digits fail.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    /** 8 to 16 letters or digits. */
    public static boolean isPassword(String password) {
        return password != null && password.matches("^[A-Za-z0-9]{8,16}$");
    }

    public static AlertDialog showLoadingDialog(Context context) {
        return AlertDialogUtils.showLoadingDialog(context);
    }

    /** Sizes a ListView (inside a ScrollView) to the sum of its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Rows are measured no wider than the list and with unbounded height, so each reports its
        // full wrapped height.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. For example, 3 rows of 100 px with a 2 px divider give
        // 304 px.
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
