/*
 * Shows the account settings screen: onCreate binds the header, the profile row and the menu rows,
 * and sends every tap to onClick, which opens the matching screen or logs out. When a stored user
 * token is present, the avatar and nickname come from the launching intent's extras; otherwise
 * placeholders are shown. After the profile screen (request code 1) returns, onActivityResult
 * refreshes both from the INFO and IMG preferences. Logout resets the cart state held in
 * MyApplication, clears five SharedPreferences files and reopens MainActivity with fragment_flag
 * 1. setLogout sends a logout request on a worker thread and passes the JSON reply to handler on
 * the main looper.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.ImageRound;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.mime.mime.address.ViewAddressList;
import com.example.chunjiafu.mime.mime.leaveword.AddMsg;
import com.example.chunjiafu.mime.mime.privacy.Privacy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ViewSetting extends AppCompatActivity implements View.OnClickListener
{
    private TextView back_text,nickname;
    private Button logout;
    private MyApplication app;
    private ImageView backoff;
    private View top_nav;
    private LinearLayout addressManage,privacy,account_manage,pay_set,feedback,person_info,about_us, user_proc;
    private ImageRound imageRound;
    /**
     * name and img keep the last nickname and avatar shown, so onActivityResult can fall back to
     * them when the preferences hold nothing.
     */
    private String userToken,img,name,phone;
    private static final String TAG = "logout";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_setting);
        // An empty token makes onCreate skip the intent extras and show the default nickname and
        // head image.
        userToken = Helper.getUserInfo(getApplicationContext(),"user_token");

        // 顶部导航
        back_text =findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        person_info = findViewById(R.id.go_person_info);
        back_text.setText("账户设置");
        person_info.setOnClickListener(this);
        backoff.setOnClickListener(this);


        imageRound = findViewById(R.id.imageRound);
        nickname = findViewById(R.id.nickname);

        logout = findViewById(R.id.logout);
        logout.setOnClickListener(this);

        addressManage = findViewById(R.id.addManage);
        addressManage.setOnClickListener(this);

        account_manage = findViewById(R.id.account_manage);
        account_manage.setOnClickListener(this);

        pay_set = findViewById(R.id.pay_set);
        pay_set.setOnClickListener(this);

        privacy = findViewById(R.id.privacy);
        privacy.setOnClickListener(this);

        user_proc = findViewById(R.id.userProc);
        user_proc.setOnClickListener(this);

        feedback = findViewById(R.id.feedback);
        feedback.setOnClickListener(this);

        about_us = findViewById(R.id.about_us);
        about_us.setOnClickListener(this);

        // Application-wide state that outlives this activity; logout writes the cart count and
        // refresh flag through it.
        app = (MyApplication) getApplication();

        // With a non-empty token the caller is expected to pass icon, nickname and mobile extras.
        // With an empty token those extras are never read.
        if (userToken.length() != 0)
        {
            Bundle bundle = getIntent().getExtras();
            img = bundle.getString("icon");
            name = bundle.getString("nickname");
            phone = bundle.getString("mobile");
            nickname.setText(name);
            // Glide loads the avatar asynchronously into the round image view; img is whatever
            // string the icon extra held.
            Glide.with(getApplicationContext()).load(img).into(imageRound);

        }else
        {
            nickname.setText("昵称");
            imageRound.setImageResource(R.drawable.default_head_img);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each view registered in onCreate is matched by id here; an id with no case falls to
        // default and does nothing.
        switch (v.getId())
        {
            case R.id.backspace:
                finish();
                break;
            case R.id.go_person_info:
                // This action and every navigation action below run only when
                // InfoVerify.isFastClick() returns true.
                if (InfoVerify.isFastClick()) {
                    Intent intent = new Intent(getApplicationContext(), ViewPersonInfo.class);
                    // Request code 1 is the value onActivityResult checks before reloading the
                    // nickname and avatar.
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.logout:
                if (InfoVerify.isFastClick()){
                    //退出重置购物车数据
                    app.setCartGoodsNums("-1");
                    app.setCartRefresh(true);
                    //退出登出
                    InfoVerify.isHasLogins = false;
                    // commit() writes synchronously, so all five files are already empty before
                    // MainActivity starts.
                    getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
                    getApplicationContext().getSharedPreferences("INFO", Context.MODE_PRIVATE).edit().clear().commit();
                    getApplicationContext().getSharedPreferences("IMG", Context.MODE_PRIVATE).edit().clear().commit();
                    getApplicationContext().getSharedPreferences("TYPE", Context.MODE_PRIVATE).edit().clear().commit();
                    getApplicationContext().getSharedPreferences("INVITE", Context.MODE_PRIVATE).edit().clear().commit();
                    // finish() only schedules this activity's teardown, so the lines after it
                    // still run and start MainActivity.
                    finish();
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(),MainActivity.class);
                    // The handler's success path sends the same fragment_flag value 1, so both
                    // logout routes open MainActivity the same way.
                    i.putExtra("fragment_flag",1);
                    startActivity(i);
                }
                break;
            case R.id.privacy:
                if (InfoVerify.isFastClick())
                    startActivity(new Intent(getApplicationContext(), Privacy.class));
                break;
            case R.id.addManage:
                if (InfoVerify.isFastClick())
                    startActivity(new Intent(getApplicationContext(), ViewAddressList.class));
                break;
            case R.id.account_manage:
                if (InfoVerify.isFastClick())
                    startActivity(new Intent(getApplicationContext(), ViewUserSecurity.class));
                break;
            case R.id.pay_set:
                if (InfoVerify.isFastClick())
                    startActivity(new Intent(getApplicationContext(), ViewPayment.class));
                break;
            case R.id.userProc:
                if (InfoVerify.isFastClick()){
                    Intent intent = new Intent(getApplicationContext(), ViewUserProto.class);
                    // ViewUserProto uses this txt extra as its title bar text.
                    intent.putExtra("txt","用户协议");
                    startActivity(intent);
                }
                break;
            case R.id.feedback:
                if (InfoVerify.isFastClick())
                    startActivity(new Intent(getApplicationContext(), AddMsg.class));
                break;
            case R.id.about_us:
                if (InfoVerify.isFastClick())
                    startActivity(new Intent(getApplicationContext(), ViewAboutUs.class));
                break;
            default:
                break;
        }
    }

    // 退出登录
    public void setLogout()
    {
        // The request and JSON parsing run on a new thread. The result goes back through handler
        // so that UI work happens on the main looper.
        try
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Message message = handler.obtainMessage();
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);
                        JSONObject res = Helper.httpRequest("logout",map, "POST");
                        // The reply's status field becomes message.what, and handleMessage treats
                        // 1000 as success. If status is missing, getInt throws, the catch prints
                        // it and no message is sent.
                        message.what = res.getInt("status");
                        message.obj = res;
                        handler.sendMessage(message);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper, so handleMessage can update the UI and start activities whichever
     * thread sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JSONObject data = (JSONObject) msg.obj;
            if (msg.what == 1000) // 退出登录
            {
                //清除缓存用户数据
                getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
                // On this path only the UserInfo file is cleared before MainActivity is reopened
                // with fragment_flag 1.
                Intent i = new Intent();
                i.setClass(getApplicationContext(),MainActivity.class);
                i.putExtra("fragment_flag",1);
                startActivity(i);

            } else
            {
                InfoVerify.midToast(getApplicationContext(),"退出登录失败");
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. The result code and data are ignored, so the refresh
        // also runs when the profile screen is backed out of.
        switch (requestCode)
        {
            case 1:
                String str_name = getApplicationContext().getSharedPreferences("INFO", Context.MODE_PRIVATE).getString("name","");
                String str_img = getApplicationContext().getSharedPreferences("IMG", Context.MODE_PRIVATE).getString("IMG","");
                // An empty stored name, which is also the default when the key is absent, keeps
                // the nickname from the extras. Otherwise the stored name replaces name, so later
                // refreshes reuse it.
                if (str_name.isEmpty()) nickname.setText(name); else
                {
                    name = str_name;
                    nickname.setText(str_name);
                }
                // The avatar follows the same rule: an empty IMG value reloads the earlier img,
                // and a non-empty one replaces it.
                if (str_img.isEmpty()) Glide.with(getApplicationContext()).load(img).into(imageRound); else
                {
                    img = str_img;
                    Glide.with(getApplicationContext()).load(str_img).into(imageRound);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity first and then passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
