/*
 * Shows the account-and-security menu, where one row opens the password screen and another opens
 * the phone screen. The password row's label depends on the int type stored in the TYPE
 * preferences. A value of 1 shows the set-password text and 2 shows the change-login-password
 * text. Any other value, including the default 0 when the key is absent, keeps the layout's own
 * text.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.InfoVerify;

public class ViewUserSecurity extends AppCompatActivity implements View.OnClickListener
{
    private TextView back_text,txt_pwd;
    private ImageView backoff;
    private View top_nav;
    private LinearLayout psnPasswd,userPhone;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_user_security);

        back_text =findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("账户与安全");
        backoff.setOnClickListener(this);

        txt_pwd = findViewById(R.id.txt_pwd);
        // TYPE is one of the files the settings screen clears on logout, so after logging out this
        // reads the default 0.
        int type = getApplicationContext().getSharedPreferences("TYPE", Context.MODE_PRIVATE).getInt("type",0);
        if (type==1)
        {
            txt_pwd.setText("设置密码");
        }else if (type==2) txt_pwd.setText("修改登录密码");

        psnPasswd = findViewById(R.id.psnPasswd);
        psnPasswd.setOnClickListener(this);

        userPhone = findViewById(R.id.psnPhone);
        userPhone.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        // There is no default case, so ids other than the three registered ones are ignored.
        switch (v.getId())
        {
            case R.id.backspace:
                finish();
                break;
            case R.id.psnPasswd:
                if (InfoVerify.isFastClick())
                {
                    Intent it = new Intent(getApplicationContext(), ViewChangingPasswords.class);
                    // finish() right after the launch takes this screen off the back stack, so
                    // leaving the password screen returns to the screen beneath this one.
                    startActivityForResult(it, 112);
                    finish();
                }
                break;
            case R.id.psnPhone:
                if (InfoVerify.isFastClick())
                {
                    startActivity(new Intent(getApplicationContext(), PersonPhone.class));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only defers to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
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
