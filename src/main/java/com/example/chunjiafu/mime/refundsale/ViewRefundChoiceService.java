/*
 * Lets the user pick an after-sale service for one order item before moving on to
 * ViewRefundOption. It reads the order id, order-goods id, image, name, attributes and count from
 * the launching intent's extras, shows the item, and wires up two service tiles. Either tile
 * starts ViewRefundOption with the ids, the item details and a type code, then closes this screen.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;

public class ViewRefundChoiceService extends AppCompatActivity implements View.OnClickListener {

    private String userToken;
    private TextView back_text,goodName,goodAttributes,goodNumber;
    private View top_nav;
    private ImageView backoff,goodImg;
    private Button btnPayment;
    private LinearLayout serviceOne,serviceTwo,service;
    private int oid,ogid;
    private String image,name,attr,count;
    /**
     * In onClick the two codes are crossed over: service_one sends type 2 and service_two sends
     * type 1.
     */
    private int service_status_one = 1,service_status_two = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_refund_choice_service);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        back_text = findViewById(R.id.back_text);
        btnPayment = findViewById(R.id.btn_pay);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("选择服务");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getExtras returns null when the intent has no extras, so this screen must be started
        // with them. name and attr must also be present, because their length is read below.
        Bundle bundle = this.getIntent().getExtras();

        oid = bundle.getInt("oid");
        ogid = bundle.getInt("ogid");
        image = bundle.getString("image");
        name = bundle.getString("name");
        attr = bundle.getString("attr");
        count = bundle.getString("count");

        goodImg = findViewById(R.id.good_img);
        Glide.with(getApplicationContext()).load(image)
                .into(goodImg);
        goodName = findViewById(R.id.good_name);
        // Names longer than 18 characters show their first 18 and "...", e.g. a 25-character name
        // shows 18 characters and the dots.
        if(name.length()>18){
            goodName.setText(name.substring(0,18)+"...");
        }else {
            goodName.setText(name);
        }

        goodAttributes = findViewById(R.id.good_attr);
        // Attribute text is cut at 12 characters in the same way.
        if(attr.length()>12){
            goodAttributes.setText(attr.substring(0,12)+"...");
        }else {
            goodAttributes.setText(attr);
        }
        goodNumber = findViewById(R.id.good_num);
        goodNumber.setText("可退款数量：×"+count);

        serviceOne = findViewById(R.id.service_one);
        serviceOne.setOnClickListener(this);
        serviceTwo =findViewById(R.id.service_two);
        serviceTwo.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.service_one:
                // Navigation happens only when InfoVerify.isFastClick() returns true. A tap while
                // it returns false does nothing.
                if(InfoVerify.isFastClick()){
                    Intent intent = new Intent(getApplicationContext(), ViewRefundOption.class);
                    Bundle extras = new Bundle();
                    extras.putInt("oid", oid);
                    extras.putInt("ogid", ogid);
                    extras.putInt("type", service_status_two);
                    extras.putString("image",image);
                    extras.putString("name",name);
                    extras.putString("attr",attr);
                    // Only oid, ogid, type, image, name and attr are passed on; count is not
                    // included.
                    intent.putExtras(extras);
                    startActivity(intent);
                    // Finishing right after starting the next screen takes this one off the back
                    // stack, so pressing back in ViewRefundOption skips it.
                    finish();
                }
                break;
            case R.id.service_two:
                if(InfoVerify.isFastClick()){
                    Intent intent = new Intent(getApplicationContext(), ViewRefundOption.class);
                    Bundle extras = new Bundle();
                    extras.putInt("oid", oid);
                    extras.putInt("ogid", ogid);
                    extras.putInt("type", service_status_one);
                    extras.putString("image",image);
                    extras.putString("name",name);
                    extras.putString("attr",attr);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                }

                break;
            default:
                break;
        }
    }

    //实体键返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes this screen, and the event is then still handed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
