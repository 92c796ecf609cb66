/*
 * Wraps one IWXAPI, created and registered with the app id on the first getInstance and reused
 * after that. It uses the application context, so the singleton never holds an activity.
 * shareMiniProgram builds a mini-program object with a webpage fallback, puts it in a media
 * message with an optional JPEG thumbnail and sends it to the chosen scene. netToLoacalBitmap is a
 * plain HTTP download that callers can use to get that thumbnail bitmap.
 */
package com.example.chunjiafu.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shares mini-program cards to WeChat through the open SDK. Callers check isInstalledWX and
 * isSupportWX first and tell the user when WeChat is missing or too old.
 */
public class WeChatShareUtils {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /** The mini program's original id (gh_...). */
    private static final String MINI_PROGRAM_ID = "YOUR_MINI_PROGRAM_ID";
    /** Shown by WeChat versions that cannot open mini programs. */
    private static final String WEBPAGE_URL = "https://shop.example/";
    /**
     * Upper bound on thumbnail size that thumbBytes compresses toward.
     */
    private static final int THUMB_MAX_BYTES = 120 * 1024;

    private static WeChatShareUtils instance;
    private final IWXAPI api;

    private WeChatShareUtils(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, false);
        api.registerApp(APP_ID);
    }

    /**
     * Synchronized, so two threads making the first call cannot create two instances; only the
     * first caller's context is ever used.
     */
    public static synchronized WeChatShareUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatShareUtils(context);
        }
        return instance;
    }

    public boolean isInstalledWX() {
        return api.isWXAppInstalled();
    }

    /** True when the installed WeChat can receive mini-program cards. */
    public boolean isSupportWX() {
        return api.getWXAppSupportAPI() >= Build.MINIPROGRAM_SUPPORTED_SDK_INT;
    }

    /** Sends a mini-program card opening path; scene 0 is a chat session. */
    public void shareMiniProgram(String path, String title, Bitmap thumb, String description, int scene) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = WEBPAGE_URL;
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        miniProgram.userName = MINI_PROGRAM_ID;
        miniProgram.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;
        // With no thumb, the message goes out without thumbData.
        if (thumb != null) {
            msg.thumbData = thumbBytes(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction string tags the request, so a reply can be matched to it.
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /** Downloads an image (call off the main thread); null when it fails. */
    public Bitmap netToLoacalBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any failure, including a bad URL, a timeout or an HTTP error status, is caught and
            // returns null; decodeStream also returns null for data it cannot decode.
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** A 5:4 JPEG small enough for WeChat's thumbnail limit. */
    private static byte[] thumbBytes(Bitmap bitmap) {
        // Scaling straight to 500x400 ignores the source aspect ratio. Quality then drops by 10
        // from 90 while the output is over the limit, and 20 is the last quality tried; e.g. 150
        // KB at 90 and 110 KB at 80 stops at 80. If 20 is still too big, those bytes are returned
        // anyway.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 500, 400, true);
        int quality = 90;
        byte[] bytes;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 10;
        } while (bytes.length > THUMB_MAX_BYTES && quality > 10);
        return bytes;
    }
}
