package com.example.chunjiafu.extend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.mime.mime.activity.ViewUserProto;
import com.example.chunjiafu.mime.mime.privacy.Privacy;

import java.util.Date;

public class AgreePrivacy extends AppCompatActivity {

    private Button btnReject;
    private Button btnAgree;
    private TextView txtFirstContent;
    private TextView txtScondContent;

    /**
     * All text and listeners are built in one pass; setContentView must run first, or the
     * findViewById calls find no views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_privacy);
        txtFirstContent = findViewById(R.id.txtFirstContent);
        txtScondContent = findViewById(R.id.txtSecondContent);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        final String firstText = "缩进" + "用户协议及隐私政策概要，请您务必阅读，充分理解《用户协议》和《服务协议和隐私政策》的各项条款。";
        final String secondText = "缩进" + "您同意用户协议和隐私政策表示您已了解应用提供的功能，以及功能运行所需的必要个人信息，" +
                "并给予相应的收集使用授权，但并不代表您已单独同意开启附加功能、处理非必要个人信息，相关附加功能的开启、" +
                "处理非必要个人信息以及处理敏感个人信息，我们会根据您的实际使用情况单独征求您的同意。";
        // The searched literals must match firstText exactly; indexOf gives -1 for a mismatch, and
        // setSpan then throws on the negative start.
        int privacyStart = firstText.indexOf("《服务协议和隐私政策》");
        // The search includes the brackets, so the bare 用户协议 at index 2 is skipped; counting
        // characters, protoStart is 25 and protoEnd 31, and privacyStart is 32 with its span
        // ending at 43.
        int protoStart = firstText.indexOf("《用户协议》");
        int protoEnd = protoStart + "《用户协议》".length();
        spannableStringBuilder.append(firstText);
        // Tapping the privacy title opens Privacy with no extras.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            public void onClick(@NonNull View view) {
                Intent privacy = new Intent(AgreePrivacy.this, Privacy.class);
                startActivity(privacy);
            }
        }, privacyStart, privacyStart + "《服务协议和隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The user agreement screen receives its title under the "txt" extra.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            public void onClick(@NonNull View view) {
                Intent proto = new Intent(AgreePrivacy.this, ViewUserProto.class);
                proto.putExtra("txt", "用户协议");
                startActivity(proto);
            }
        }, protoStart, protoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 透明色隐藏开头的占位文字，实现首行缩进
        ForegroundColorSpan indentSpan = new ForegroundColorSpan(Color.TRANSPARENT);
        ForegroundColorSpan privacyColor = new ForegroundColorSpan(Color.parseColor("#0000FF"));
        ForegroundColorSpan protoColor = new ForegroundColorSpan(Color.parseColor("#0000FF"));
        // "缩进" has length 2, so the transparent span covers indices 0 and 1.
        spannableStringBuilder.setSpan(indentSpan, 0, "缩进".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(privacyColor, privacyStart, privacyStart + "《服务协议和隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(protoColor, protoStart, protoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        txtFirstContent.setMovementMethod(LinkMovementMethod.getInstance());
        txtFirstContent.setText(spannableStringBuilder);
        SpannableStringBuilder secondBuilder = new SpannableStringBuilder(secondText);
        // The second paragraph has no links, so it gets only the indent span and no movement
        // method.
        secondBuilder.setSpan(indentSpan, 0, "缩进".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtScondContent.setText(secondBuilder);
        // 点击不同意事件
        btnReject = findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils dialog = AlertDialogUtils.getInstance();
                // The title is empty; the positive button (同意使用) grants consent and the negative
                // one (退出程序) quits.
                AlertDialogUtils.showConfirmDialog(AgreePrivacy.this,"","是否不同意《用户协议和隐私政策》，退出使用春之惠", "同意使用" , "退出程序");
                // The listener is set on the shared instance from getInstance, which is how the
                // dialog's button clicks reach this code.
                dialog.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(AlertDialog dialog) {
                        // Same path as btnAgree: record consent, open MainActivity, then finish so
                        // Back does not return here.
                        Helper.setAgreeUseApp(getApplicationContext());
                        Intent mainActivity = new Intent(AgreePrivacy.this, MainActivity.class);
                        startActivity(mainActivity);
                        finish();
                    }

                    @Override
                    public void onNegativeButtonClick(AlertDialog dialog) {
                        // Each tracked activity is finished before System.exit ends the process.
                        for(Activity act : MainActivity.activityList) {
                            act.finish();
                        }
                        System.exit(0);
                    }
                });
            }
        });
        // 点击同意事件
        btnAgree = findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.setAgreeUseApp(getApplicationContext());
                Intent mainActivity = new Intent(AgreePrivacy.this, MainActivity.class);
                startActivity(mainActivity);
                finish();
            }
        });
        TextView date = findViewById(R.id.date);
        TextView txtInfo = findViewById(R.id.tvInfo);
        date.setText("Copyright ©" + "2020-" + new SimpleDateFormat("yyyy").format(new Date()));
        txtInfo.setText("示例公司 shop.example 版权所有");
    }
}
