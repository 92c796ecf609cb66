/*
 * Shows the reviews for one product, loaded page by page, with a checkbox that switches between
 * reviews of the whole product and reviews of the chosen SKU. onCreate reads the product map from
 * the intent, and initView wires the views before requesting page 1. getCommentList runs
 * Helper.httpRequest on a background thread and hands the JSON to handler. The handler turns each
 * review into a map for GoodEvaluationAdapter, fills the grade bars and product header, and sets
 * the load-more footer state. pageIndex, flag, comment_list and isFirstClick are shared across the
 * click, scroll and handler paths: the scroll listener advances pages, and the checkbox restarts
 * from page 1.
 */
package com.example.chunjiafu.good_eval;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.good_detail.GoodDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodEvaluation extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG="春之惠";
    private Toolbar toolbar;
    private LinearLayout noData,go_top_btn,current_checkBox,eval_good;
    private ImageView gs_iv;
    private TextView gs_name,gs_price,gs_specs,describe_grade,logistics_grade,attitude_grade;
    private ProgressBar describe_percent,logistics_percent,attitude_percent;
    private RecyclerView good_eval_rv;
    private NestedScrollView goodEval_nv;
    private RelativeLayout container;
    /**
     * maxPage and count come from the server's page block. describe, logistics and attitude are
     * the 0–100 progress values made by fun_getScore.
     */
    private int goods_id,sku_id,attitude,logistics,describe,maxPage=0,count=0;
    /**
     * flag picks the request key: "goods_id" asks for all reviews of the product, "sku_id" only
     * those of the chosen SKU. The three star strings are the raw grades shown as text.
     */
    private String flag="goods_id",star_describe,star_logistics,star_attitude;
    private Map<String,Object> goods_obj;
    /**
     * pageIndex is 1-based and sent as "page"; limit is the page size sent as "limit" and also
     * used to decide when loading more should stop.
     */
    private int pageIndex=1,limit=20;
    /**
     * Holds every review loaded so far across pages. It is replaced with a new list whenever the
     * filter changes or a retry starts.
     */
    private List<Map<String,Object>> comment_list=null;
    private GoodEvaluationAdapter goodEvaluationAdapter=null;
    private LoadMoreAdapter loadMoreAdapter=null;
    private LinearLayoutManager linearLayoutManager;
    private Message msg;
    private static final String userToken = "YOUR_USER_TOKEN";
    private CheckBox checkbox;
    /**
     * isFirstClick blocks a second toggle or retry while a request is in flight. It is set back to
     * true when the response arrives, or when the network check fails.
     */
    private Boolean mIsChecked=false,isFirstClick=true;
    //访问失败的网络容器
    private LinearLayout network_container;
    //刷新按钮
    private Button refreshBtn;
    //加载动画
    private AlertDialog loading_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置沉侵式状态栏的函数
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_good_evaluation);
        // The extra is a parcelable list whose first element is itself a list of product maps;
        // only the first map is used. A missing extra or key throws here, before any view is set
        // up.
        List<Map<String, Object>> goods_list = (List<Map<String, Object>>) getIntent().getExtras().getParcelableArrayList("goods_list").get(0);
        goods_obj=goods_list.get(0);

        // Both ids must be numeric strings; parseInt throws otherwise.
        goods_id= Integer.parseInt(goods_obj.get("goods_id").toString());
        sku_id= Integer.parseInt(goods_obj.get("sku_id").toString());

        comment_list=new ArrayList<>();

        initView();
    }


    /**
     * The adapters and listeners must exist before the first getCommentList call at the end,
     * because the handler writes into goodEvaluationAdapter and loadMoreAdapter.
     */
    private void initView() {
        eval_good=findViewById(R.id.eval_good);
        eval_good.setOnClickListener(this);

        gs_iv=findViewById(R.id.gs_iv);
        gs_name=findViewById(R.id.gs_name);
        gs_price=findViewById(R.id.gs_price);
        gs_specs=findViewById(R.id.gs_specs);
        describe_percent=findViewById(R.id.describe_percent);
        logistics_percent=findViewById(R.id.logistics_percent);
        attitude_percent=findViewById(R.id.attitude_percent);
        describe_grade=findViewById(R.id.describe_grade);
        logistics_grade=findViewById(R.id.logistics_grade);
        attitude_grade=findViewById(R.id.attitude_grade);
        good_eval_rv=findViewById(R.id.good_eval_rv);
        current_checkBox=findViewById(R.id.current_checkBox);


        checkbox=findViewById(R.id.checkbox);
        goodEval_nv= findViewById(R.id.goodEval_nv);
        go_top_btn=findViewById(R.id.go_top_btn);
        current_checkBox.setOnClickListener(this);
        checkbox.setOnCheckedChangeListener(this);
        // setChecked fires onCheckedChanged only when the state actually changes, so this triggers
        // no extra request if the box already starts unchecked.
        checkbox.setChecked(false);

        go_top_btn.setOnClickListener(this);
        noData=findViewById(R.id.noData);//暂无评价的布局
        container=findViewById(R.id.container);
        //访问失败的网络布局
        network_container=findViewById(R.id.network_container);
        //刷新按钮
        refreshBtn=findViewById(R.id.refreshBtn);

        createAdapter();
        fun_scrollView();
        initToolBar();
        // The first load always asks for product-wide reviews; sku_id is passed as 0 because the
        // "goods_id" flag ignores it.
        getCommentList(flag,goods_id,0);

    }


    /**
     * 初始化Toolbar的事件
     */
    private void initToolBar(){
        toolbar =findViewById(R.id.toolbar);
        toolbar.setTitle("商品评价");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Either shows the offline layout with a retry button, or fetches page pageIndex off the main
     * thread and posts the result to handler as message 1. The flag argument decides whether
     * goods_id or sku_id goes into the request.
     */
    private void getCommentList(final String flag, final int goods_id, final int sku_id) {
        try {
            //判断是否连接到网络
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                // Reopens the gate so the retry button and checkbox respond again.
                isFirstClick=true;
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry clears the collected reviews and reruns the same query. It
                        // uses sku_id when the box is checked and 0 otherwise. pageIndex is kept
                        // as it was.
                        if (isFirstClick){
                            isFirstClick=false;
                            comment_list=new ArrayList<>();
                            if (mIsChecked){
                                getCommentList(flag, goods_id, sku_id);
                            }else{
                                getCommentList(flag, goods_id, 0);
                            }

                        }

                    }
                });

            } else {

                // The loading dialog appears only for a first page; later pages rely on the
                // load-more footer instead.
                if (pageIndex==1){
                    //显示Dialog
                    loading_dialog= AlertDialogUtils.showLoadingDialog(GoodEvaluation.this);
                }

                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        HashMap<String, Object> map = new HashMap<>();

                        // Exactly one id key is sent; any other flag value would send neither.
                        if (flag.equals("goods_id")) {
                            map.put("goods_id",goods_id);
                        } else if (flag.equals("sku_id")) {
                            map.put("sku_id",sku_id);
                        }

                        map.put("limit",limit);
                        map.put("page",pageIndex);

                        // A null result is passed on unchanged; the handler reports it as a
                        // network error.
                        JSONObject jsonObject = Helper.httpRequest("getCommentList", map);
                        // Reset here, before the handler parses the result, so the gate opens once
                        // the server has replied.
                        isFirstClick=true;
                        //关闭弹窗显示
                        if(pageIndex==1) {
                            // Matches the dialog created only for page 1 above.
                            loading_dialog.dismiss();
                        }

                        // msg.what 1 is the only value handleMessage acts on.
                        msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jsonObject;
                        handler.sendMessage(msg);

                    }
                }.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * RecyclerView加 LoadMoreAdapter 达到上拉加载更多的效果
     */
    private void createAdapter() {
        //指定垂直分布
        linearLayoutManager= new LinearLayoutManager(getApplicationContext());
        // A vertical list inside the NestedScrollView; the scroll view, not the RecyclerView,
        // drives load-more.
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        good_eval_rv.setLayoutManager(linearLayoutManager);

        goodEvaluationAdapter=new GoodEvaluationAdapter(getApplicationContext());
        // LoadMoreAdapter wraps the review adapter to add the footer row; notifications go through
        // the wrapper so the footer is redrawn too.
        loadMoreAdapter=new LoadMoreAdapter(goodEvaluationAdapter);

        good_eval_rv.setAdapter(loadMoreAdapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Opens the product detail screen for the same goods_id and sku_id.
            case R.id.eval_good :
                //返回到该商品的详情界面上
                Intent intent = new Intent(GoodEvaluation.this, GoodDetail.class);
                intent.putExtra("sku_id",sku_id);
                intent.putExtra("goods_id",goods_id);
                startActivity(intent);
                break;
            // Tapping the row flips both the flag and the checkbox. The flag is set first because
            // setChecked calls onCheckedChanged right away, and that handler reads flag to build
            // the request.
            case R.id.current_checkBox :
                // Ignored while a request is pending, so rapid taps cannot start overlapping
                // loads.
                if(isFirstClick){
                    isFirstClick=false;
                    if (checkbox.isChecked()){
                        flag="goods_id";
                        checkbox.setChecked(false);
                    }else{
                        flag="sku_id";
                        checkbox.setChecked(true);
                    }
                }
                break;
            case R.id.go_top_btn:
                //返回到顶部
                goodEval_nv.smoothScrollTo(0,0);
                break;
            default : break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Both branches restart from page 1 with an empty list shown at once. They then fetch with
        // sku_id when checked, or with 0 when unchecked. mIsChecked records the choice for the
        // retry button.
        if(buttonView.isChecked()){

            pageIndex=1;
            comment_list=new ArrayList<>();
            goodEvaluationAdapter.setData(comment_list);
            loadMoreAdapter.notifyDataSetChanged();
            // Resets the footer state before the new first page arrives.
            loadMoreAdapter.setLoadState(5);
            getCommentList(flag,goods_id,sku_id);
            mIsChecked=true;

        }else{

            pageIndex=1;
            comment_list=new ArrayList<>();
            goodEvaluationAdapter.setData(comment_list);
            loadMoreAdapter.setLoadState(5);
            loadMoreAdapter.notifyDataSetChanged();
            getCommentList(flag,goods_id,0);
            mIsChecked=false;
        }
    }

    /**
     * 对滚动监听封装的一个自定义函数
     */
    private void fun_scrollView() {

        //NestedScrollView 监听滚动
        goodEval_nv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            //监听屏幕窗口的滚动
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // For example, scrollY 120 shows the back-to-top button; 30 hides it again.
                if(scrollY>=50){
                    go_top_btn.setVisibility(View.VISIBLE);
                }else{
                    go_top_btn.setVisibility(View.INVISIBLE);
                }
                //判断滑动条是否到底了
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // Runs when scrollY equals the content height minus the viewport height, which
                    // is the exact bottom. For example, 2400 content and 1800 viewport means
                    // scrollY 600.
                    loadingMore();
                }
            }
        });

    }



    //加载更多
    private void loadingMore() {
        //当前页数 < 最大页数时 才需要进行向服务器申请数据
        if(pageIndex<maxPage){
            // Advanced before the request so the background thread sends the next page number.
            // With maxPage 3, pages 2 and 3 are fetched; at 3 nothing more happens.
            pageIndex+=1;
            // The unfiltered query sends 0 for sku_id, matching the other call sites.
            if (flag.equals("goods_id")) {
                getCommentList(flag,goods_id,0);
            } else if (flag.equals("sku_id")) {
                getCommentList(flag,goods_id,sku_id);
            }
            //设置底部加载布局并且刷新数据
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
            // This size check runs before the new page arrives, so it only catches a list that
            // already holds every review.
            loadMoreAdapter.notifyDataSetChanged();
            //实际数据总量 等于 当前实际的数据量
            if(comment_list.size()==count)
                loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);

        }
    }


    //处理评价的详情
    Handler handler=new Handler(){
        // Runs on the main thread, so it can touch views. It reads the JSON that the background
        // thread posted, and only message 1 is handled.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what==1){
                try {
                    JSONObject jsonObject = (JSONObject) msg.obj;

                    if(jsonObject!=null) {

                        // Code 1000 is the success path. Any other code only shows a toast and
                        // leaves the current list as it is.
                        if(jsonObject.getInt("code")==1000){
                            //隐藏网络布局 显示数据布局
                            container.setVisibility(View.VISIBLE);
                            network_container.setVisibility(View.GONE);

                            //进行数据的拆封
                            JSONObject data =jsonObject.getJSONObject("data");
                            // A missing grade, lists or page entry throws JSONException, which is
                            // caught below, and the screen is left unchanged.
                            JSONObject grade =data.getJSONObject("grade");
                            JSONArray lists =data.getJSONArray("lists");

                            JSONObject page =data.getJSONObject("page");
                            // Overwritten on every page, so loadingMore always compares against
                            // the latest totals.
                            maxPage=page.getInt("max_page");
                            count=page.getInt("count");


                            star_describe =grade.getString("star_describe");
                            star_logistics =grade.getString("star_logistics");
                            star_attitude =grade.getString("star_attitude");
                            // Turns a grade into a bar value, for example "4.5" × 20 = 90.
                            describe=fun_getScore(star_describe);
                            logistics=fun_getScore(star_logistics);
                            attitude=fun_getScore( star_attitude);



                            if(lists.length()!=0){

                                for (int i=0;i<lists.length();i++){
                                    JSONObject comment=lists.getJSONObject(i);
                                    //遍历获得子评价
                                    JSONArray child =comment.getJSONArray("child");
                                    // New reviews are appended to comment_list, so later pages add
                                    // to the earlier ones instead of replacing them.
                                    Map<String,Object>evaluation=new HashMap<>();

                                    String evalTime=comment.getString("comment_time");
                                    // The comment time in seconds, used below to measure the
                                    // follow-up delay; eval_star is the rounded-up mean of the
                                    // three stars, for example (5 + 4 + 4) / 3 = 4.33, which gives
                                    // 5.
                                    long stampCommentTime=dateToStamp(evalTime);

                                    //评论头像url string
                                    String head_img=Helper.fixImgUrl(comment.get("head_img").toString());
                                    //用户评论等级 number
                                    int eval_star=(int) Math.ceil((comment.getDouble("star_attitude")+comment.getDouble("star_describe")+comment.getDouble("star_logistics"))/3);

                                    // Keeps only the date part before the first space of the
                                    // comment time.
                                    String commentDate = ToolUtils.splitStr(comment.getString("comment_time")," ")[0];

                                    //得到评论的规格属性
                                    String[] eval_specs = ToolUtils.splitStr( comment.getString("attributes_list_name"),"#");
                                    String eval_content;
                                    if(!TextUtils.isEmpty(comment.getString("content"))){
                                        eval_content=comment.getString("content");
                                    }else{
                                        eval_content="该用户没有填写评价内容！";
                                    }

                                    //判断对象 存储评价内容的图片内容
                                    List<Map<String,Object>> evalImageList = new ArrayList<>();
                                    Map<String,Object> evalAddImageMap;
                                    // When the images field's string form is empty, the list
                                    // becomes null, and EvalImageAdapter then shows no rows.
                                    if(!TextUtils.isEmpty(comment.getString("images"))){
                                        JSONArray images = comment.getJSONArray("images");
                                        for (int j=0 ;j<images.length();j++){
                                            JSONObject image = images.getJSONObject(j);
                                            Map<String,Object> map = new HashMap<>();
                                            map.put("url",Helper.fixImgUrl(image.getString("url")));
                                            evalImageList.add(map);
                                        }
                                    }else{
                                        evalImageList =null;
                                    }

                                    Map<String,Object> evaluation_add=new HashMap<>();

                                    //追评内容
                                    List<Map<String,Object>> evalAddImageList = new ArrayList<>();
                                    // Only the first child is used as the follow-up review;
                                    // without one, commentAdd_list is stored as null.
                                    if(child.length()!=0){
                                        // Its image list follows the same rule as the main images:
                                        // null when the field is empty.
                                        JSONObject commentAdd =child.getJSONObject(0);
                                        //判断对象 存储追评评价内容的图片内容
                                        if(!TextUtils.isEmpty(commentAdd.getString("images"))){
                                            JSONArray evalAddImages = commentAdd.getJSONArray("images");
                                            for (int k=0 ;k<evalAddImages.length();k++){
                                                JSONObject image = evalAddImages.getJSONObject(k);
                                                evalAddImageMap = new HashMap<>();
                                                evalAddImageMap.put("url",Helper.fixImgUrl(image.getString("url")));
                                                evalAddImageList.add(evalAddImageMap);
                                            }
                                        }else{
                                            //没有图片说明 则为null
                                            evalAddImageList=null;
                                        }

                                        //date long
                                        long childEvalTime= commentAdd.getLong("created_time");
                                        // Both values are in seconds, because dateToStamp divides
                                        // by 1000. If the comment time could not be parsed,
                                        // stampCommentTime is 0 and this becomes the raw
                                        // created_time.
                                        long childTime=childEvalTime-stampCommentTime;
                                        // getDay rounds up: a gap of 90000 s is 1.04 days and
                                        // becomes 2, which is the within-days label; a gap of 4
                                        // days or more gets the after-days label.
                                        evaluation_add.put("commentAdd_day",(getDay(childTime)<=3)?("用户"+getDay(childTime)+"天内追评"):("用户"+getDay(childTime)+"天后追评"));
                                        evaluation_add.put("add_content",commentAdd.getString("content"));
                                        evaluation_add.put("evalAddImageList",evalAddImageList);
                                    }else{
                                        //假如没有追评则直接把evaluation_add置为空
                                        evaluation_add=null;
                                    }

                                    evaluation.put("head_img",head_img);
                                    evaluation.put("user_name",comment.getString("user_name"));
                                    evaluation.put("eval_star",eval_star);
                                    evaluation.put("comment_time",commentDate);
                                    // attributes_list_name must split on "#" into at least two
                                    // parts; with fewer, index 1 throws and the catch below stops
                                    // parsing the rest of the page.
                                    evaluation.put("eval_specs"," || 规格:"+eval_specs[0]+","+eval_specs[1]);
                                    evaluation.put("eval_content",eval_content);
                                    evaluation.put("evalImageList",evalImageList);
                                    //追评内容里面针对图片是可以为null的
                                    evaluation.put("commentAdd_list",evaluation_add);
                                    // Keys here are the ones GoodEvaluationAdapter reads;
                                    // evalImageList and commentAdd_list may be null.
                                    comment_list.add(evaluation);
                                }
                            }

                            // Decided by the size of this page only, so an empty later page hides
                            // the list and shows the no-data layout.
                            if (lists.length()!=0){

                                good_eval_rv.setVisibility(View.VISIBLE);
                                noData.setVisibility(View.GONE);
                            }else{
                                good_eval_rv.setVisibility(View.GONE);
                                noData.setVisibility(View.VISIBLE);
                            }

                            //当前实际数据量<每页上限量 或 当前实际数据量==数据总量 时不再加载更多
                            if(comment_list.size()<limit || comment_list.size()==count){
                                // For example, with limit 20, a first page of 12 reviews ends
                                // loading; so does a list whose size has reached the server count.
                                loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
                            }

                            //加载请求
                            Glide.with(getApplicationContext()).load(goods_obj.get("image").toString()).into(gs_iv);
                            // The header comes from the intent map, not the response, and is
                            // rewritten on every page.
                            gs_name.setText(goods_obj.get("show_name").toString());
                            gs_specs.setText(goods_obj.get("selected_attr_1").toString()+goods_obj.get("selected_attr_2").toString());
                            gs_price.setText(goods_obj.get("goods_price").toString());

                            // Uses the values from fun_getScore, on a 0–100 scale.
                            describe_percent.setProgress(describe);
                            logistics_percent.setProgress(logistics);
                            attitude_percent.setProgress(attitude);


                            describe_grade.setText(star_describe);
                            logistics_grade.setText(star_logistics);
                            attitude_grade.setText(star_attitude);
                            // The full accumulated list is handed over each time; setActivity
                            // gives the adapter this screen.
                            goodEvaluationAdapter.setData(comment_list);
                            goodEvaluationAdapter.setActivity(GoodEvaluation.this);
                            loadMoreAdapter.notifyDataSetChanged();

                        }else{
                            // Any non-1000 code gets the same toast.
                            ToolUtils.midToast(getApplicationContext(),"参数提交错误",1200);
                        }

                    }else{
                        // A null response from Helper.httpRequest ends up here.
                        ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1200);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
    };


    /**
     * 将评分转换为进度条的百分比
     * 评分乘以20后取最接近的整数 //Math.round(x)取得最接近的整数
     */
    private int fun_getScore(String grade){
        // The grade string must parse as a number, or NumberFormatException propagates into the
        // handler. Grade 3.7 gives 74.
        return (int)Math.round(new Double(grade)*20);
    }

    /**
     *得到评论与追评之间的时间差 并精确到天
     */
    private int getDay(long seconds){
        double time=Double.parseDouble(String.valueOf(seconds));
       // Rounds any started day up: 1 s gives 1, 86400 s gives 1, 86401 s gives 2, 0 gives 0.
       return (int)Math.ceil(time/(24*60*60));
    }

    /**
     *将String型转为时间戳
     */
    private long dateToStamp(String text) {
        // Stays 0 if parsing fails, so the caller then measures the follow-up delay from the
        // epoch.
        long ts = 0;
        try {
            // The pattern must match the server's comment_time format; the time is read in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(text);
            ts = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        //获得时间戳 精确到s
        return ts / 1000l;
    }



}
