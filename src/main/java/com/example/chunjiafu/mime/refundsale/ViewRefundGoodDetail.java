/*
 * Shows one after-sale refund application. onCreate reads the as_order_id extra and the stored
 * user token, then fetches the detail on a worker thread. A handler on the main looper takes that
 * JSON and fills in the refund amounts, numbers, times, goods list and state banner. The same
 * handler takes the result of the withdraw request; on success it sets RESULT_OK, flags the refund
 * list for refresh and closes. Two static flags link this screen to others:
 * InfoVerify.isGlobalRefresh, which is read in onResume and set after a withdrawal, and
 * ViewRefundSaleList.isRefresh.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so the two copy icons, the return button and the
 * withdraw button all go through one onClick switch on the view id.
 */
public class ViewRefundGoodDetail extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    /**
     * wx is the row for the refund to the original payment and bp is the row for the refund to the
     * user balance; each row is hidden when its amount string is exactly "0.00".
     */
    private LinearLayout wx,bp;
    private TextView amount,act,bonus,pay_code;
    private ImageView state_img;
    private TextView txt_state_text,txt_state_mark,txt_after_sales_number,txt_application_time,txt_refund_time,txt_good_return,txt_withdraw;
    private  ListView li_refund_good;
    private ImageView backoff,img_copy_num,orderId_copy;
    private TextView back_text,after_order_id;
    /**
     * good_list is rebuilt on every detail response, so a reload replaces the rows rather than
     * appending to them.
     */
    private  List<Map<String,Object>> good_list;
    /**
     * The loop below gives this field a new HashMap for each goods element, so no two rows share
     * one map.
     */
    Map<String,Object> map;
    private RefundGoodDetailItemAdapter itemAdapter;
    /**
     * These are set only by a successful detail load; the copy buttons put whatever these fields
     * hold at that moment on the clipboard.
     */
    private String as_order_no,order_sn;
    private LinearLayout nonet,content_layout;
    private TextView retry;
    private ScrollView scroll;
    private View top_nav;


    /**
     * state is the after-sale state code (1 to 8) that drives showStateText; aoId comes from the
     * intent and is 0 when the extra is absent, and it is sent as is.
     */
    private int state,aoId;
    private String TAG="qwe------";
    private String userToken;

    AlertDialog loading;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_refund_good_detail);
        userToken=Helper.getUserInfo(getApplicationContext(),"user_token");
        // The same aoId is used by the detail request, the withdraw request and the return screen.
        aoId=getIntent().getIntExtra("as_order_id",0);
        this.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset here, so a raised flag hides the return button only once. The refund
        // list is then told to reload.
        if (InfoVerify.isGlobalRefresh){
            txt_good_return.setVisibility(View.GONE);
            InfoVerify.isGlobalRefresh=false;
            ViewRefundSaleList.isRefresh=true;
        }
    }

    /**
     * Every view and listener is bound before initData runs, so the handler never finds an unbound
     * view when the response arrives.
     */
    private void initView(){
        content_layout=findViewById(R.id.content_layout);
        wx=findViewById(R.id.wx_pay);
        bp=findViewById(R.id.bonus_pay);
        amount=findViewById(R.id.amount);
        act=findViewById(R.id.wx_amount);
        bonus=findViewById(R.id.bonus);
        pay_code=findViewById(R.id.pay_code);
        state_img=findViewById(R.id.state_img);
        txt_state_text=findViewById(R.id.state_txt);
        txt_state_mark=findViewById(R.id.state_mark);
        li_refund_good=findViewById(R.id.refund_good);
        img_copy_num=findViewById(R.id.num_copy);
        img_copy_num.setOnClickListener(this);
        txt_after_sales_number=findViewById(R.id.after_sales_number);
        txt_application_time=findViewById(R.id.application_time);
        txt_refund_time=findViewById(R.id.refund_time);
        txt_good_return=findViewById(R.id.return_goods);
        txt_good_return.setOnClickListener(this);
        txt_withdraw=findViewById(R.id.withdraw);
        txt_withdraw.setOnClickListener(this);

        nonet=findViewById(R.id.nonet);
        retry=findViewById(R.id.click_retry);
        scroll=findViewById(R.id.scroll);

        after_order_id=findViewById(R.id.after_order_id);
        orderId_copy=findViewById(R.id.orderId_copy);
        orderId_copy.setOnClickListener(this);
        initToolBar();
        initData();
    }

    private void initToolBar(){
        toolbar=findViewById(R.id.toolbar);
        toolbar.setTitle("售后详情");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * When there is no network, the content is hidden and the no-network panel is shown. Retry
     * calls initData again, so each tap checks connectivity afresh. When there is a network, a
     * loading dialog is shown and the request runs off the main thread, with its result posted as
     * message 1.
     */
    public void initData() {
        try{
            if(!InfoVerify.isConnectedNet(getApplicationContext())){
                nonet.setVisibility(View.VISIBLE);
                content_layout.setVisibility(View.GONE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initData();
                    }
                });
            }else{
                // The dialog is created on the UI thread and is final so that the worker thread
                // can cancel it.
                final AlertDialog loading_dialog= AlertDialogUtils.showLoadingDialog(ViewRefundGoodDetail.this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message=new Message();
                        Map<String, Object> map=new HashMap<String,Object>();
                        map.put("user_token",userToken);
                        map.put("as_order_id",aoId);
                        JSONObject obj= Helper.httpRequest("get_as_order_detail",map);
                        // The dialog is cancelled before the message is sent, whether the response
                        // is null or not.
                        loading_dialog.cancel();
                        message.what=1;
                        message.obj=obj;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Messages are handled on the main looper so that responses from the worker threads can touch
     * views. Message 1 carries the detail and message 2 carries the withdraw result.
     */
    private Handler handler=new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    try {
                        JSONObject obj=(JSONObject) msg.obj;
                        // With a null response the screen stays as it was: the dialog is already
                        // gone, but content_layout is not made visible.
                        if (obj==null){
                            return false;
                        }
                        good_list=new ArrayList<>();
                        // Only code 1000 fills the screen; any other code leaves the screen
                        // unchanged and shows no message.
                        if(obj.getInt("code")==1000){
                            nonet.setVisibility(View.GONE);
                            content_layout.setVisibility(View.VISIBLE);
                            JSONObject jsonObject=obj.getJSONObject("data");
                            //退款信息
                            String applyAmount=jsonObject.getString("apply_refund_amount");
                            amount.setText("￥"+applyAmount);
                            String actAmount=jsonObject.getString("refund_act_amount");
                            int payCode=jsonObject.getInt("pay_code");
                            // This is an exact string match. For example, "0.00" hides the row,
                            // while "0" or "0.0" would show it as ￥0. Pay code 1 is WeChat, 2 is
                            // Alipay, 3 is UnionPay, and any other code gets the generic label.
                            if(actAmount.equals("0.00")){
                                wx.setVisibility(View.GONE);
                            }else{
                                wx.setVisibility(View.VISIBLE);
                                if(payCode==1){
                                    pay_code.setText("微信支付:");
                                }else if (payCode==2){
                                    pay_code.setText("支付宝支付:");
                                }else if(payCode==3){
                                    pay_code.setText("银联支付:");
                                }else {
                                    pay_code.setText("其它支付方式:");
                                }
                                act.setText("￥"+actAmount);
                            }
                            String  userMoney=jsonObject.getString("refund_user_money");
                            if(userMoney.equals("0.00")){
                                bp.setVisibility(View.GONE);
                            }else{
                                bp.setVisibility(View.VISIBLE);
                                bonus.setText("￥"+userMoney);
                            }

                            as_order_no=jsonObject.getString("as_order_no");

                            txt_after_sales_number.setText("售后编号："+ as_order_no);
                            txt_application_time.setText("申请时间："+jsonObject.getString("apply_time"));

                            order_sn=jsonObject.getString("order_sn");
                            after_order_id.setText("订单编号："+order_sn);
                            String lastHandleTime=jsonObject.getString("last_handle_time");
                            // An empty last_handle_time means there is no refund time yet, so that
                            // row is hidden.
                            if(lastHandleTime.equals("")){
                                txt_refund_time.setVisibility(View.GONE);
                            }else{
                                 txt_refund_time.setText("退款时间："+jsonObject.getString("last_handle_time"));
                            }
                            state=jsonObject.getInt("state");
                            //获取商品信息
                            JSONArray jsonArray=jsonObject.getJSONArray("after_sale_order_goods");
                            // Each goods element must have image, goods_show_name,
                            // attributes_list_name and apply_refund_amount. A missing key throws
                            // JSONException, which is caught below; the views already filled keep
                            // their values, and the list and state banner are left unset.
                            for(int i=0;i<jsonArray.length();i++){
                                map=new HashMap<>();
                                map.put("good_img",jsonArray.getJSONObject(i).getString("image"));
                                map.put("goods_show_name",jsonArray.getJSONObject(i).getString("goods_show_name"));
                                map.put("attr",jsonArray.getJSONObject(i).getString("attributes_list_name"));
                                map.put("amount",jsonArray.getJSONObject(i).getString("apply_refund_amount"));
                                good_list.add(map);
                            }
                            itemAdapter=new RefundGoodDetailItemAdapter(getApplicationContext(),good_list);
                            li_refund_good.setAdapter(itemAdapter);
                            // The height is set after setAdapter so that it is based on the rows
                            // just added.
                            InfoVerify.setListViewHeightBasedOnChildren(li_refund_good);


                            // last_msg is read only for states 4 and 6, where the merchant has
                            // refused. For other states the mark keeps whatever visibility the
                            // layout gives it.
                            if(state==4||state==6){
                                String last_txt=jsonObject.getString("last_msg");
                                txt_state_mark.setText(last_txt);
                                txt_state_mark.setVisibility(View.VISIBLE);
                            }
                            showStateText(state);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    JSONObject cancelObj=(JSONObject) msg.obj;
                    // A null response leaves the screen as it was, as for the detail.
                    if (cancelObj==null){
                        return false;
                    }
                    try {
                        // Both branches show the server's msg as a toast. Only code 1000 sets the
                        // result, raises the flags and closes the screen.
                        if(cancelObj.getInt("code")==1000){
                            InfoVerify.midToast(getApplicationContext(),cancelObj.getString("msg"));
                            Intent intent=new Intent();
                            // RESULT_OK lets the caller tell that the application was
                            // withdrawn.
                            setResult(RESULT_OK,intent);
                            ViewRefundSaleList.isRefresh=true;
                            finish();
                            // finish() does not end this method, so the global flag is still set
                            // after it, where other screens can read it on resume.
                            InfoVerify.isGlobalRefresh=true;
                        }else{
                            InfoVerify.midToast(getApplicationContext(),cancelObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        // Views are told apart by id; clicks on any other id do nothing.
        switch (v.getId()){
            case R.id.num_copy:
                ClipboardManager numClipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Before the first successful load, as_order_no is still unset.
                ClipData numClip = ClipData.newPlainText("Label", as_order_no);
                numClipboard.setPrimaryClip(numClip);
                InfoVerify.midToast(getApplicationContext(),"复制成功");
                break;
            case R.id.orderId_copy:
                ClipboardManager orderSnClipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData orderSnClip = ClipData.newPlainText("Label", order_sn);
                orderSnClipboard.setPrimaryClip(orderSnClip);
                InfoVerify.midToast(getApplicationContext(),"复制成功");
                break;
            case R.id.return_goods:
                // The return screen gets the same after-sale id that this screen loaded.
                Intent intent=new Intent(getApplicationContext(),ViewRefundGoodReturn.class);
                intent.putExtra("as_order_id",aoId);
                startActivity(intent);
                break;
            case R.id.withdraw:
                // When offline, a withdraw tap does nothing and shows nothing to the user.
                if(!InfoVerify.isConnectedNet(getApplicationContext())){
                    return;
                }else{
                    handleCancelApplication();
                }

                break;
        }
    }

    /**
     * 撤销申请
     */
    public void handleCancelApplication(){
        // Unlike initData, no loading dialog is shown and no confirmation is asked. Each tap
        // starts a separate request, and its reply is posted as message 2.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message=new Message();
                    Map<String, Object> map=new HashMap<String,Object>();
                    map.put("user_token",userToken);
                    map.put("as_order_id",aoId);
                    JSONObject obj= Helper.httpRequest("cancel_as_order",map);
                    message.what=2;
                    message.obj=obj;
                    handler.sendMessage(message);
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the state code to an icon and a text. The return button is shown only for state 3
     * (merchant agreed to the refund). The withdraw button is hidden for states 2, 4, 6 and 8 and
     * is left as it was otherwise. A code outside 1 to 8 changes nothing. For example, state 5
     * shows the shipped icon and hides the return button, but keeps the withdraw button.
     */
    private void showStateText(int state){
        switch (state){
            case 1:
                state_img.setImageResource(R.drawable.i_handin);
                txt_state_text.setText("商家处理中");
                txt_good_return.setVisibility(View.GONE);
                break;
            case 2:
                state_img.setImageResource(R.drawable.i_fail);
                txt_state_text.setText("交易关闭");
                txt_good_return.setVisibility(View.GONE);
                txt_withdraw.setVisibility(View.GONE);
                break;
            case 3:
                state_img.setImageResource(R.drawable.i_argerefund);
                txt_state_text.setText("商家同意退款");
                txt_good_return.setVisibility(View.VISIBLE);
                break;
            case 4:
                state_img.setImageResource(R.drawable.i_fail);
                txt_state_text.setText("商家不同意退款");
                txt_good_return.setVisibility(View.GONE);
                txt_withdraw.setVisibility(View.GONE);
                break;
            case 5:
                state_img.setImageResource(R.drawable.i_send);
                txt_state_text.setText("退货商品已寄出");
                txt_good_return.setVisibility(View.GONE);
                break;
            case 6:
                state_img.setImageResource(R.drawable.i_refuse);
                txt_state_text.setText("商品问题,拒绝退款");
                txt_good_return.setVisibility(View.GONE);
                txt_withdraw.setVisibility(View.GONE);
                break;
            case 7:
                state_img.setImageResource(R.drawable.i_refund);
                txt_state_text.setText("商家退款");
                txt_good_return.setVisibility(View.GONE);
                break;
            case 8:
                state_img.setImageResource(R.drawable.i_complete);
                txt_state_text.setText("退款完成");
                txt_good_return.setVisibility(View.GONE);
                // This is the last case, so no break is needed.
                txt_withdraw.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always sets RESULT_OK before finishing, the same result as a successful
        // withdrawal. The toolbar's navigation button finishes without setting any result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent=new Intent();
            setResult(RESULT_OK,intent);
            finish();
        }
        // The event is still passed on to the superclass after finish().
        return super.onKeyDown(keyCode, event);
    }

}
