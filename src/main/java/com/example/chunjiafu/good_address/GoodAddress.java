/*
 * Shows the signed-in user's delivery addresses from the server and lets them set a default,
 * delete one, add or edit one in a popup form, or pick one to use before the screen closes. Each
 * server call runs on a worker thread and posts its JSON result to the handler under a code from 1
 * to 6; the handler updates addressList, the adapter and the screen on the main thread. The form's
 * province, city and district come from a three-level picker built from region data, which is
 * cached through ToolUtils and refreshed only when the server's region version changes. Tentative
 * picker choices are kept apart from the values the form submits, and two click flags stop double
 * taps from opening windows or sending requests twice. The chosen or saved address id goes back
 * through MyApplication with setAid and setHandleAid before finish.
 */
package com.example.chunjiafu.good_address;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.mime.address.component.AreaAdapter;
import com.example.chunjiafu.mime.mime.address.component.CityAdapter;
import com.example.chunjiafu.mime.mime.address.component.CityInfoBean;
import com.example.chunjiafu.mime.mime.address.component.ProvinceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick can serve the add button and the popup's save,
 * close and region buttons; each is registered with this in initView or initPopupView.
 */
public class GoodAddress extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "春之惠";
    private View address_popupView;
    private View popupWindow_view;
    private PopupWindow address_popupWindow;
    private PopupWindow popupWindow;
    private LinearLayout no_address;
    private RecyclerView address_rv;
    private Button addBtn;
    private EditText userName;
    private EditText userPhone;
    private EditText userAddress;
    private Button saveBtn;
    private ImageView closeAddressBtn;
    private Switch switchBtn;
    private LinearLayout checkProvince;
    private TextView provinces;
    private TextView address_title;

    private androidx.appcompat.app.AlertDialog loading_dialog;//加载框
    private Toolbar toolbar;
    private LinearLayout container;
    private LinearLayout network_container;
    private Button refreshBtn;

    /**
     * Either "add" or "edit", set when the form popup opens, and sent as the "act" field of the
     * save request in addressAct.
     */
    private String option;// 操作类型
    private String userToken;
    /**
     * Sent as the "tag" field with every save request; nothing in this class changes it from 0.
     */
    private int tag = 0;
    private String inputUserName;//输入的姓名
    private String inputUserPhone;//输入的手机号
    private String inputUserAddress;//输入的详细地址
    /**
     * These six fields are the region the form will submit. fun_handleEdit fills them from a list
     * row, and the picker copies its tentative m-prefixed values into them only when a district is
     * picked or when one of the three province ids that skip city and district is picked.
     */
    private String pId;//省id
    private String cId;//城市id
    private String aId;//地区id
    private String provincs;//输入的省
    private String city;//输入的城市
    private String area;//输入的地区
    /**
     * 1 or 0, kept in step with switchBtn by its change listener, and sent as "is_default" on
     * save.
     */
    private int int_default;//默认地址
    /**
     * Id of the address last edited, deleted or chosen. It is sent as "aid" on save, used by case
     * 4 when the server returns empty data, and compared with address_id in case 5 after a delete.
     */
    private int maid;//当前点击地址的地址id
    /**
     * Id of the address in use when the screen opened, read from MyApplication in onCreate; case 1
     * marks the row with this id as is_used.
     */
    private int address_id;//当前使用地址的id
    private Message msg;//消息
    /**
     * Rows built by case 1, one map per address with the keys user_name, user_phone,
     * user_provinces, provinces, citys, districts, address, pId, cId, aId, is_default, aid and
     * is_used. The same list is handed to the adapter, and item clicks index it by adapter
     * position.
     */
    private List<Map<String, Object>> addressList = null;

    /**
     * True while the form was opened for editing; only then do closing or dismissing the popup
     * wipe the form fields.
     */
    private Boolean is_edit = false;
    private MyApplication app;

    //级联
    private ArrayList<CityInfoBean> beans;//省市区全数据
    /**
     * Province entry last expanded by initCityData. initAreaData indexes this entry's children, so
     * a city list must be built before any area list.
     */
    private CityInfoBean mCityInfoBean;//城市数据实体
    private List<CityInfoBean.AreaBean> lsAreaBean;//地区数据实体
    private LinearLayout mLlSelect;//所有跟布局
    private TextView mTvProvince, mTvCity, mTvArea;//选择省、市、区
    private RecyclerView mRvProvince, mRvCity, mRvArea;//省、市、区的列表
    private LinearLayout layout_province, layout_city, layout_area;
    private LinearLayout mTxtSure;//确认按钮
    private ProvinceAdapter mProvinceAdapter;
    private CityAdapter mCityAdapter;
    private AreaAdapter mAreaAdapter;
    private TextView mark;
    private RelativeLayout address_popupView_parent;

    /**
     * Row lists for the three picker columns, recreated each time the picker opens; rows hold the
     * keys pro/pId, city/cId and area/aId.
     */
    private List<Map<String, Object>> provinceList = null;
    private List<Map<String, Object>> cityList = null;
    private List<Map<String, Object>> areaList = null;
    /**
     * Tentative picker choices. They are cleared to empty strings whenever the picker closes, so
     * anything not copied into the committed fields before dismiss is lost.
     */
    private String mProvincs = "";
    private String mCity = "";
    private String mArea = "";
    private String mPid = "";
    private String mCid = "";
    private String mAid = "";
    private GoodAddressAdapter goodAddressAdapter;
    /**
     * Guard shared by add, edit, delete and the offline refresh button, so each opens once per
     * tap. It is set back to true when the form popup closes, when the delete dialog is answered,
     * or when a list request returns.
     */
    private Boolean isFirstClick = true;
    /**
     * Guard shared by opening the region picker and pressing save. It comes back to true when the
     * picker closes, when form validation fails, or when the save request returns.
     */
    private Boolean isProFirstClick = true;

    /**
     * A Handler made with no Looper binds to the thread that builds the activity, the main thread,
     * so every case below may touch views. msg.what selects the request: 1 list, 2 region data, 3
     * set default, 4 save, 5 delete, 6 region version.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@androidx.annotation.NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://地址列表
                    try {
                        // A null result is treated as a network failure and only a toast is shown.
                        JSONObject JO_RecList = ((JSONObject) msg.obj);
                        if (JO_RecList != null) {
                            int status = JO_RecList.getInt("status");
                            // Status 1000 marks a good list reply. The empty-view toggle below
                            // still runs for any other status, using whatever the list already
                            // holds.
                            if (status == 1000) {
                                container.setVisibility(View.VISIBLE);
                                network_container.setVisibility(View.GONE);
                                JSONArray dataArr = JO_RecList.getJSONArray("data");
                                if (dataArr.length() != 0) {
                                    // Each server object becomes one map; a missing key makes
                                    // getString or getInt throw, and the catch below drops the
                                    // rest of the reply.
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        JSONObject object = dataArr.getJSONObject(i);
                                        Map<String, Object> map = new HashMap<>();
                                        String provinces = object.getString("provinces");
                                        String citys = object.getString("citys");
                                        String districts = object.getString("districts");
                                        String address = object.getString("address");
                                        int aId = object.getInt("id");
                                        Boolean is_used = false;
                                        // Compares against the id read from MyApplication at
                                        // startup, so at most that one row is flagged is_used.
                                        if (address_id == aId) {
                                            is_used = true;
                                        }
                                        map.put("user_name", object.getString("consignee"));
                                        map.put("user_phone", (object.getString("mobile")));
                                        // Joined with single spaces, e.g. provinces "P", citys "C"
                                        // and districts "D" give "P C D", which fun_handleEdit
                                        // later shows as the region label.
                                        map.put("user_provinces", provinces + " " + citys + " " + districts);
                                        map.put("provinces", provinces);
                                        map.put("citys", citys);
                                        map.put("districts", districts);
                                        map.put("address", address);
                                        // Appending "" turns the id into a String whether the
                                        // server sends a number or a string, so later equals
                                        // checks against picker ids compare strings.
                                        map.put("pId", object.get("province") + "");
                                        map.put("cId", object.get("city") + "");
                                        map.put("aId", object.get("district") + "");
                                        map.put("is_default", object.getInt("is_default"));
                                        map.put("aid", aId);
                                        map.put("is_used", is_used);
                                        // Rows are appended, not replaced; the offline refresh
                                        // path gives addressList a fresh list before it asks
                                        // again.
                                        addressList.add(map);
                                    }
                                }
                                goodAddressAdapter.setData(addressList);
                            }
                            // Shows the list or the empty placeholder depending on how many rows
                            // were loaded.
                            fun_isEmpty(addressList);
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 2://地区数据结构
                    try {
                        JSONObject region = ((JSONObject) msg.obj);
                        if (region != null) {
                            // A reply without a "data" array throws and leaves beans unchanged, so
                            // the picker stays blocked.
                            JSONArray data_arr = region.getJSONArray("data");
                            // Caches the raw array under "RegionData" so case 6 can parse it
                            // locally on later visits when the version has not changed.
                            ToolUtils.setRegionData(GoodAddress.this, "RegionData", data_arr);
                            beans = new ArrayList<>();
                            beans = ToolUtils.fun_getJsonParser(data_arr);
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The list was already updated in itemOnClick before this reply arrives; this case
                // only undoes that on failure.
                case 3://设置默认地址
                    try {
                        JSONObject JO_setDefault = ((JSONObject) msg.obj);
                        Log.i(TAG, "handleMessage: " + JO_setDefault);
                        if (JO_setDefault != null) {
                            int status = JO_setDefault.getInt("status");
                            // Status 1004 means the default was set, and nothing more is needed.
                            if (status == 1004) {//设置默认地址成功
                            } else {
                                //设置失败，把所有地址改为非默认
                                for (int i = 0; i < addressList.size(); i++) {
                                    // On failure every row is marked non-default rather than
                                    // restoring the earlier default, and the adapter is given the
                                    // list again.
                                    Map<String, Object> map = addressList.get(i);
                                    map.put("is_default", 0);
                                }
                                goodAddressAdapter.setData(addressList);
                                ToolUtils.midToast(GoodAddress.this, "操作失败", 1000);
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Handles the reply to both add and edit, because addressAct sends both to the
                // same "addressAct" request.
                case 4://添加或编辑地址
                    try {
                        JSONObject JO_addressAct = (JSONObject) msg.obj;
                        if (JO_addressAct != null) {
                            int status = JO_addressAct.getInt("status");
                            // On status 1004 the id to hand back is chosen by the reply: empty
                            // "data" means the edited address (maid) is used, otherwise the new
                            // address id in data.aid. A reply with no "data" key throws and is
                            // only logged.
                            if (status == 1004) {
                                //data为空时使用当前地址id，否则使用返回的aid
                                if (TextUtils.isEmpty(JO_addressAct.get("data").toString())) {
                                    app.setAid(maid);
                                } else {
                                    JSONObject JO_data = JO_addressAct.getJSONObject("data");
                                    // The id arrives as a string and is parsed, e.g. "57" gives
                                    // 57.
                                    int aid = Integer.parseInt(JO_data.getString("aid"));
                                    app.setAid(aid);
                                }
                                // The handle flag is set along with the id, as in the use-address
                                // path, and then both the popup and the activity close.
                                app.setHandleAid(true);
                                address_popupWindow.dismiss();
                                finish();
                            } else {
                                ToolUtils.midToast(GoodAddress.this, JO_addressAct.getString("msg"), 1000);
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The message carries a wrapper built in fun_handleDel, holding the server reply
                // under "jo" and the list index under "position".
                case 5://删除地址
                    try {
                        JSONObject JO = ((JSONObject) msg.obj);
                        // org.json's put with a null value stores nothing, so a failed request
                        // leaves no "jo" key and ends up in the network-error toast.
                        if (JO.has("jo")) {
                            JSONObject JO_delAddress = JO.getJSONObject("jo");
                            int status = JO_delAddress.getInt("status");
                            if (status == 1000) {
                                // Read back through a string, so it works whether the wrapper
                                // holds the index as an int or as text.
                                int position = Integer.parseInt(JO.get("position") + "");
                                //把这条项移除
                                goodAddressAdapter.removeData(position);
                                // The adapter removes the row at the tapped position, and then the
                                // list is bound to it again.
                                goodAddressAdapter.setData(addressList);
                                //当删除的时地址id与该地址id相同时，清除app.aid;
                                if (maid == address_id) {
                                    // maid was set to the deleted id before the dialog opened, so
                                    // deleting the address in use clears the id kept in
                                    // MyApplication.
                                    app.setAid(0);
                                }
                                // When no addresses remain, the stored id is cleared too,
                                // whichever row was deleted.
                                if (addressList.size() == 0) {
                                    app.setAid(0);
                                }
                                fun_isEmpty(addressList);
                                Toast.makeText(GoodAddress.this, JO_delAddress.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(GoodAddress.this, JO_delAddress.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Decides whether the cached region data can be reused. This reply's success field
                // is "code", not "status", and any other code leaves beans as it was.
                case 6://获取地数据版本信息 getRegionVersion
                    try {
                        JSONObject JOVersion = (JSONObject) msg.obj;
                        if (JOVersion != null) {
                            int code = JOVersion.getInt("code");
                            // e.g. if the server says "5" while "5" is cached, the cache is
                            // parsed; if the cache holds "4", a fresh download starts.
                            if (code == 1000) {
                                String data = JOVersion.getString("data");
                                if (data.equals(ToolUtils.getRegionVersion(GoodAddress.this, "RegionVersion"))) {
                                    // Same version but an empty cache still triggers a download,
                                    // so beans gets filled either way.
                                    if (ToolUtils.getRegionData(GoodAddress.this, "RegionData").length() != 0) {
                                        JSONArray RegionData = ToolUtils.getRegionData(GoodAddress.this, "RegionData");
                                        beans = new ArrayList<>();
                                        beans = ToolUtils.fun_getJsonParser(RegionData);
                                    } else {
                                        //做一次请求地区数据
                                        getRegionData(getApplicationContext());
                                    }
                                } else {
                                    //地区数据版本不一致
                                    getRegionData(getApplicationContext());
                                    // The new version is stored as soon as the download starts,
                                    // before its data arrives.
                                    ToolUtils.setRegionVersion(GoodAddress.this, "RegionVersion", data);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置statusBar颜色
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        // Sets the status bar color just before the layout is inflated.
        setContentView(R.layout.activity_good_address);
        // The token is read once here and sent with every request this screen makes.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        addressList = new ArrayList<>();
        app = ((MyApplication) getApplication());
        // Snapshot of the in-use address id, taken before the list is requested so case 1 can flag
        // the matching row.
        address_id = app.getAid();
        initView();
    }

    private void initView() {
        no_address = findViewById(R.id.noData);
        address_rv = findViewById(R.id.address_rv);
        addBtn = findViewById(R.id.addBtn);
        addBtn.setOnClickListener(this);
        container=findViewById(R.id.container);
        network_container=findViewById(R.id.network_container);
        refreshBtn=findViewById(R.id.refreshBtn);
        createAddressAdapter();
        initToolBar();
        // The list and region-version requests start together; their replies arrive as cases 1 and
        // 6 in either order.
        RecList();
        getRegionVersion();
    }

    private void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("收货地址");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called after a list load and after each delete, so the placeholder and the list are never
     * both visible.
     */
    private void fun_isEmpty(List<Map<String, Object>> rectList) {
        if (rectList.size() != 0) {
            address_rv.setVisibility(View.VISIBLE);
            no_address.setVisibility(View.GONE);
        } else {
            address_rv.setVisibility(View.GONE);
            no_address.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When offline, shows the network-error panel and arms its refresh button instead of sending a
     * request.
     */
    private void RecList() {
        try {
            // Connectivity is checked before any thread starts; offline, isFirstClick is set to
            // true so the refresh button takes its first tap.
            if (!InfoVerify.isConnectedNet(getApplicationContext())){
                isFirstClick=true;
                    container.setVisibility(View.GONE);
                    network_container.setVisibility(View.VISIBLE);
                // A refresh tap clears the list, asks for it again and repeats the region-version
                // check; the guard blocks more taps until the worker thread resets it.
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFirstClick){
                            isFirstClick=false;
                            addressList=new ArrayList<>();
                          RecList();
                          getRegionVersion();
                        }
                    }
                });
            }else {
                // The loading dialog is held in a local variable here and dismissed by the worker
                // once the reply has been posted.
                androidx.appcompat.app.AlertDialog loading_dialog= AlertDialogUtils.showLoadingDialog(this);
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);
                        JSONObject JO_RecList = Helper.httpRequest("RecList", map);
                        // Reset from the worker thread, so add, edit and delete taps are allowed
                        // again once the list has come back.
                        isFirstClick=true;
                    Message msg=handler.obtainMessage();
                    msg.what=1;
                    msg.obj=JO_RecList;
                    handler.sendMessage(msg);
                    loading_dialog.dismiss();}
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //创建/添加地址适配器
    private void createAddressAdapter() {
        // Builds the list adapter and hooks its item clicks before any data arrives; case 1 fills
        // it later with setData.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        address_rv.setLayoutManager(layoutManager);
        goodAddressAdapter = new GoodAddressAdapter(this);
        address_rv.setAdapter(goodAddressAdapter);
        itemOnClick();
    }

    /**
     * Dispatches item clicks by the id of the tapped child view; position indexes addressList.
     */
    private void itemOnClick() {
        goodAddressAdapter.setMonGoodAddressItemClickListener(new GoodAddressAdapter.OnGoodAddressItemClickListener() {
            @Override
            public void onItemClick(View view, GoodAddressAdapter.ViewName viewName, int position) {
                switch (view.getId()) {
                    // Two views map to the same action of making this address the default.
                    case R.id.setDefaultBtn://设置默认
                    case R.id.radioGroup:
                        int aid = Integer.parseInt(addressList.get(position).get("aid").toString());
                        // The server is asked only when the row is not already the default; the
                        // local flags below are rewritten either way.
                        if (Integer.parseInt(addressList.get(position).get("is_default").toString()) == 0) {
                            //if 地址不是默认，再去设置默认
                            handle_setDefault(aid);
                        }
                        //把其他地址改为非默认，判断当前点击的是第几个地址，第几个为默认，其他均不为默认
                        for (int a = 0; a < addressList.size(); a++) {
                            // Optimistic update: the tapped row becomes 1 and every other row 0.
                            // For example, rows with aid 5 (default) and 8: tapping 8 sends
                            // set_default for 8 and flips 5 to 0 at once; case 3 resets all rows
                            // to 0 if the server refuses.
                            Map<String, Object> map = addressList.get(a);
                            if (Integer.parseInt(map.get("aid").toString()) == aid) {
                                map.put("is_default", 1);
                            } else {
                                map.put("is_default", 0);
                            }
                        }
                        goodAddressAdapter.setData(addressList);
                        break;
                    // Editing reuses the add form: the popup must be created first, because that
                    // binds the widgets and text watchers that fun_handleEdit then fills.
                    case R.id.editBtn://编辑
                        if (isFirstClick) {
                            isFirstClick = false;
                            option = "edit";
                            is_edit = true;
                            createAddressWindow();//设置界面
                            // The setText calls in fun_handleEdit fire the text watchers, so the
                            // input fields hold the row's values even if the user types nothing.
                            fun_handleEdit(position);
                            // The title view is bound inside createAddressWindow, so it can only
                            // be set after that call.
                            address_title.setText("编辑收货地址");
                        }
                        break;
                    case R.id.delBtn://删除
                        if (isFirstClick) {
                            isFirstClick = false;
                            // Recorded before the confirm dialog so case 5 can compare the deleted
                            // id with the address in use.
                            maid = Integer.parseInt(addressList.get(position).get("aid").toString());
                            fun_handleDel(position, maid);
                        }
                        break;
                    case R.id.address_content://使用该地址
                    case R.id.useBtn:
                        // Choosing an address requires a connection; offline, only a toast is
                        // shown and the screen stays open.
                        if (!InfoVerify.isConnectedNet(getApplicationContext())){
                            ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                        }else {
                            // Hands the chosen id to MyApplication, sets the handle flag and
                            // closes the screen.
                            maid = Integer.parseInt(addressList.get(position).get("aid").toString());
                            app.setAid(maid);
                            app.setHandleAid(true);
                            finish();
                        }
                        break;
                }
            }
        });
    }

    //处理设置默认地址
    private void handle_setDefault(int aid) {
        // Sends set_default for the given aid and posts the reply as case 3; no loading dialog is
        // shown.
        try {
            new Thread() {
                public void run() {
                    super.run();
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_token", userToken);
                    map.put("aid", aid);
                    JSONObject JO_setDefault = Helper.httpRequest("set_default", map);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = JO_setDefault;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //创建收货地址窗口
    private void createAddressWindow() {
        // The popup layout is inflated only once and reused, so typed text stays in the fields
        // between openings unless the edit-mode reset clears it.
        if (address_popupView == null) {
            address_popupView = getLayoutInflater().inflate(R.layout.popup_address, null);
        }
        // A new focusable PopupWindow wraps the same view each time, which lets its EditTexts take
        // keyboard input.
        address_popupWindow = new PopupWindow(address_popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        address_popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        // Dims the activity to 40% while the form is open; the dismiss listener restores it to
        // full.
        ToolUtils.setAlpha(this, 0.4f);
        address_popupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.CENTER, 0, 0);
        // Any way of closing the form re-arms isFirstClick; only an edit session wipes the fields,
        // pId and the default flag, so the next add starts with no region chosen.
        address_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isFirstClick = true;
                ToolUtils.setAlpha(GoodAddress.this, 1.0f);
                if (is_edit) {
                    userName.setText("");
                    userPhone.setText("");
                    userAddress.setText("");
                    switchBtn.setChecked(false);
                    provinces.setText("点击选择");
                    provinces.setTextColor(getResources().getColor(R.color.theme_textColor));
                    // Cleared together with the placeholder label, which initData checks first, so
                    // it never reads a null pId.
                    pId = null;
                    int_default = 0;
                }
            }
        });
        initPopupView();
    }

    /**
     * Binds the popup's widgets and listeners on every opening; they belong to the one reused
     * view, so the same widgets are bound each time.
     */
    private void initPopupView() {
        address_popupView_parent = address_popupView.findViewById(R.id.address_popupView_parent);
        userName = address_popupView.findViewById(R.id.userName);
        userPhone = address_popupView.findViewById(R.id.userPhone);
        userAddress = address_popupView.findViewById(R.id.userAddress);
        switchBtn = address_popupView.findViewById(R.id.switchBtn);
        saveBtn = address_popupView.findViewById(R.id.saveBtn);
        checkProvince = address_popupView.findViewById(R.id.checkProvince);
        provinces = address_popupView.findViewById(R.id.provinces);
        closeAddressBtn = address_popupView.findViewById(R.id.closeAddressBtn);
        address_title=address_popupView.findViewById(R.id.address_title);
        mark = address_popupView.findViewById(R.id.mark);
        closeAddressBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        checkProvince.setOnClickListener(this);
        getInputValue();
    }

    //获取收货人信息
    private void getInputValue() {
        // The three watchers copy each field's text into the matching input field after every
        // change, and addressAct validates those fields, not the widgets.
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic setText from fun_handleEdit or the close reset updates this value
                // too.
                inputUserName = s.toString();
            }
        });
        userPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputUserPhone = s.toString();
            }
        });
        userAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputUserAddress = s.toString();
            }
        });

        // Keeps int_default at 1 or 0; setChecked from the edit and reset code also goes through
        // here when the state changes.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int_default = 1;
                } else {
                    int_default = 0;
                }
            }
        });
    }

    /**
     * Opens the region picker as a bottom sheet over the form; the view is inflated once and
     * reused like the form.
     */
    private void createProvinceWindow(View view) {
        if (popupWindow_view == null) {
            popupWindow_view = getLayoutInflater().inflate(R.layout.view_dialog_city_picker, null, false);
        }
        // The height is 53% of the window, with the multiplication done first so integer division
        // loses less: a 2000 px window gives 2000*53/100 = 1060 px.
        int windowHeight = ToolUtils.getWindowHeight(GoodAddress.this);
        int setHeight = windowHeight * 53 / 100;
        popupWindow = new PopupWindow(popupWindow_view, RecyclerView.LayoutParams.MATCH_PARENT, setHeight, true);
        popupWindow.setAnimationStyle(R.style.share_animation);
        popupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.BOTTOM, 0, 0);
        // Closing the picker re-arms isProFirstClick, restores the form background, hides the mark
        // view and clears every tentative choice.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isProFirstClick = true;
                address_popupView_parent.setBackgroundResource(R.color.transparent);
                mark.setVisibility(View.GONE);
                //把拿到值也去除掉
                mPid = "";
                // Emptied rather than nulled, because the district click relies on isEmpty checks
                // to keep the committed values.
                mCid = "";
                mAid = "";
                mProvincs = "";
                mCity = "";
                mArea = "";
            }
        });
        initProvinceView();
    }

    /**
     * Binds the picker's widgets each time it opens and rebuilds its lists from beans.
     */
    private void initProvinceView() {
        mRvProvince = popupWindow_view.findViewById(R.id.rv_province);
        mRvCity = popupWindow_view.findViewById(R.id.rv_city);
        mRvArea = popupWindow_view.findViewById(R.id.rv_area);
        mTvProvince = popupWindow_view.findViewById(R.id.tv_province);
        mTvCity = popupWindow_view.findViewById(R.id.tv_city);
        mTvArea = popupWindow_view.findViewById(R.id.tv_area);
        mLlSelect = popupWindow_view.findViewById(R.id.all_select);
        mTxtSure = popupWindow_view.findViewById(R.id.txt_sure);
        layout_province = popupWindow_view.findViewById(R.id.layout_province);
        layout_city = popupWindow_view.findViewById(R.id.layout_city);
        layout_area = popupWindow_view.findViewById(R.id.layout_area);
        // Fresh lists each opening, because initData and initCityData append rows and would
        // duplicate them otherwise.
        provinceList = new ArrayList<>();
        cityList = new ArrayList<>();
        areaList = new ArrayList<>();
        // The adapters must exist before initData, which sets their highlighted ids and data.
        createProvinceAdapter();
        createCityAdapter();
        createAreaAdapter();
        // beans is non-null here because onClick opens the picker only after the region data has
        // loaded.
        initData(beans);
        initClickListener();
    }

    private void initClickListener() {
        // Confirm only closes the picker; the dismiss listener then drops tentative choices, so
        // the form keeps only what a district pick or a special province pick already committed.
        mTxtSure.setOnClickListener(new View.OnClickListener() {//确认
            @Override
            public void onClick(View v) {
                mark.setVisibility(View.GONE);
                popupWindow.dismiss();
            }
        });
        // The province tab just switches the visible column; the province list is already filled.
        mTvProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_province.setSelected(true);
                layout_city.setSelected(false);
                layout_area.setSelected(false);
                mLlSelect.setSelected(false);
                mRvProvince.setVisibility(View.VISIBLE);
                mRvCity.setVisibility(View.GONE);
                mRvArea.setVisibility(View.GONE);
            }
        });
        // The city tab reloads the last list built by initCityData from MyApplication and
        // highlights the city picked in this session, or the committed cId when none was picked
        // yet.
        mTvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_province.setSelected(false);
                layout_city.setSelected(true);
                layout_area.setSelected(false);
                mLlSelect.setSelected(false);
                mRvProvince.setVisibility(View.GONE);
                mRvCity.setVisibility(View.VISIBLE);
                mRvArea.setVisibility(View.GONE);
                if (app.getCityList()!=null){
                    cityList=app.getCityList();
                    if (mCid.isEmpty()) {
                        mCityAdapter.setPid(cId);
                    } else {
                        mCityAdapter.setPid(mCid);
                    }
                    mCityAdapter.setData(cityList);
                }
            }
        });
        // The area tab does the same with the last list built by initAreaData, highlighting mAid
        // or else the committed aId.
        mTvArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_province.setSelected(false);
                layout_city.setSelected(false);
                layout_area.setSelected(true);
                mRvProvince.setVisibility(View.GONE);
                mRvCity.setVisibility(View.GONE);
                mRvArea.setVisibility(View.VISIBLE);
                if (app.getAreaList()!=null){
                   areaList=app.getAreaList();
                    if (mAid.isEmpty()) {
                        mAreaAdapter.setPid(aId);
                    } else {
                        mAreaAdapter.setPid(mAid);
                    }
                    mAreaAdapter.setData(areaList);
                }
            }
        });
    }
    //请求地区数据
    private void getRegionData(Context applicationContext) {
        // Downloads the whole region tree and posts it as case 2, where it is cached and parsed
        // into beans.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject region = Helper.httpRequest("getRegionList");
                    Message message = handler.obtainMessage();
                    message.obj = region;
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //getRegionVersion
    private void getRegionVersion() {
        try {
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    // Asks only for the region version string; case 6 compares it with the cached
                    // one before any full download.
                    JSONObject JO_version = Helper.httpRequestJson("getRegionVersion");
                    Message message = handler.obtainMessage();
                    message.obj = JO_version;
                    message.what = 6;
                    handler.sendMessage(message);
                    Log.i(TAG, "run: 顶顶顶顶顶"+JO_version);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the province column from beans and, when the form already shows a region, opens the
     * picker on that region with its city and district columns filled.
     */
    private void initData(ArrayList<CityInfoBean> beans) {
        for (int i = 0; i < beans.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("pro", beans.get(i).getName());
            map.put("pId", beans.get(i).getId());
            provinceList.add(map);
        }
        // All three lists are made visible here; the tab visibility set below decides what the
        // user sees first.
        mRvProvince.setVisibility(View.VISIBLE);
        mRvCity.setVisibility(View.VISIBLE);
        mRvArea.setVisibility(View.VISIBLE);
        // The placeholder label means no region is chosen yet, so only the select tab shows and no
        // city or area lists are built.
        if (provinces.getText().equals("点击选择")) {
            mLlSelect.setSelected(true);
            layout_province.setVisibility(View.GONE);
            layout_city.setVisibility(View.GONE);
            layout_area.setVisibility(View.GONE);
            mLlSelect.setVisibility(View.VISIBLE);
        } else {
            mLlSelect.setSelected(false);
            layout_province.setSelected(true);
            layout_city.setSelected(false);
            layout_area.setSelected(false);
            layout_province.setVisibility(View.VISIBLE);
            layout_city.setVisibility(View.VISIBLE);
            layout_area.setVisibility(View.VISIBLE);
            // For these three province ids the region has no city or district level, so their tabs
            // stay hidden.
            if (pId.equals(String.valueOf(47493)) || pId.equals(String.valueOf(47494)) || pId.equals(String.valueOf(47495))) {
                Log.i(TAG, "initData: ddss"+pId);
                layout_city.setVisibility(View.GONE);
                layout_area.setVisibility(View.GONE);
            }
            mLlSelect.setVisibility(View.GONE);
            mTvProvince.setText(provincs);
            mTvCity.setText(city);
            mTvArea.setText(area);
            // pId is already non-null here, because a region label is only shown after pId is set.
            if (pId != null) {
                mProvinceAdapter.setPid(pId);
            }
            // Finds the committed province by its string id, builds its city list, then finds the
            // committed city in that list and builds its districts; initAreaData relies on the
            // mCityInfoBean set just before by initCityData.
            for (int i = 0; i < provinceList.size(); i++) {
                if (provinceList.get(i).get("pId").equals(pId)) {
                    initCityData(i);
                    for (int b = 0; b < cityList.size(); b++) {
                        if (cityList.get(b).get("cId").equals(cId)) {
                            initAreaData(b);
                        }
                    }
                }
            }
        }
        // The province rows are handed over last, after the highlight id has been set.
        mProvinceAdapter.setData(provinceList);
    }

    private void createProvinceAdapter() {
        mProvinceAdapter = new ProvinceAdapter(getApplicationContext());
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(getApplicationContext());
        mlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvProvince.setLayoutManager(mlayoutManager);
        mRvProvince.setAdapter(mProvinceAdapter);
        // A province tap starts a new city list, records the tentative province and moves the
        // picker to the city column.
        mProvinceAdapter.setOnItemClickListener(new ProvinceAdapter.onItemClick() {
            @Override
            public void onClick(int pos, String name) {
                cityList = new ArrayList<>();
                mProvincs = name;
                mTvProvince.setText(mProvincs);
                // The id is cast to String, so the province rows must hold string ids for this and
                // the later equals checks.
                mPid = (String) provinceList.get(pos).get("pId");
                mProvinceAdapter.setPid(mPid);
                mProvinceAdapter.notifyDataSetChanged();
                //若所选省份为这三个id则直接关闭
                if (mPid.equals(String.valueOf(47493)) || mPid.equals(String.valueOf(47494)) || mPid.equals(String.valueOf(47495))) {
                    // For the three special province ids the choice is committed at once: the
                    // province is stored, the city and district ids are blanked, the label shows
                    // only the province and the picker closes.
                    if (!mPid.isEmpty()) {
                        pId = mPid;
                    }
                    if (!mProvincs.isEmpty()) {
                        provincs = mProvincs;
                    }
                    cId = "";
                    aId = "";
                    provinces.setText(provincs);
                    provinces.setTextColor(getResources().getColor(R.color.theme_defaultText));
                    // The steps after this still run on the closed picker; dismiss has already
                    // cleared the tentative fields, but the city list is built from pos, not from
                    // mPid.
                    popupWindow.dismiss();
                }
                // Hides the city and area tabs until they are chosen and shows the select tab in
                // their place.
                layout_province.setSelected(false);
                layout_city.setSelected(false);
                layout_area.setSelected(false);
                mLlSelect.setSelected(true);
                layout_province.setVisibility(View.VISIBLE);
                layout_city.setVisibility(View.GONE);
                layout_area.setVisibility(View.GONE);
                mLlSelect.setVisibility(View.VISIBLE);
                // initCityData also sets mCityInfoBean, which the next city tap needs to find its
                // districts.
                initCityData(pos);
                //重置mcid;
                mCid = null;
                // A null id clears the city highlight, so no city from an earlier province looks
                // selected.
                mCityAdapter.setPid(mCid);
                mCityAdapter.notifyDataSetChanged();
                mRvProvince.setVisibility(View.GONE);
                mRvCity.setVisibility(View.VISIBLE);
                mRvArea.setVisibility(View.GONE);
                mCityAdapter.setData(cityList);
            }
        });
    }

    private void createCityAdapter() {
        mCityAdapter = new CityAdapter(getApplicationContext());
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(getApplicationContext());
        mlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvCity.setLayoutManager(mlayoutManager);
        mRvCity.setAdapter(mCityAdapter);
        // A city tap starts a new area list, records the tentative city and moves to the district
        // column.
        mCityAdapter.setOnItemClickListener(new CityAdapter.onItemClick() {
            @Override
            public void onClick(int pos, String name) {
                // Reset before initAreaData appends, so districts from a previously tapped city do
                // not remain.
                areaList = new ArrayList<>();
                mCity = name;
                mTvCity.setText(mCity);
                // The city id comes from the row built by initCityData for the province last
                // expanded.
                mCid = cityList.get(pos).get("cId").toString();
                mCityAdapter.setPid(mCid);
                mCityAdapter.notifyDataSetChanged();
                layout_city.setVisibility(View.VISIBLE);
                layout_area.setVisibility(View.GONE);
                layout_province.setVisibility(View.VISIBLE);
                mLlSelect.setVisibility(View.VISIBLE);
                layout_province.setSelected(false);
                layout_city.setSelected(false);
                layout_area.setSelected(false);
                mLlSelect.setSelected(true);
                // pos indexes the children of mCityInfoBean, which matches cityList because both
                // come from the same province entry.
                initAreaData(pos);
                //重置mAid
                mAid = null;
                // Clears the district highlight for the newly chosen city.
                mAreaAdapter.setPid(mAid);
                mAreaAdapter.notifyDataSetChanged();
                mRvProvince.setVisibility(View.GONE);
                mRvCity.setVisibility(View.GONE);
                mRvArea.setVisibility(View.VISIBLE);
                mAreaAdapter.setData(areaList);
            }
        });
    }

    private void createAreaAdapter() {
        mAreaAdapter = new AreaAdapter(getApplicationContext());
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(getApplicationContext());
        mlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvArea.setLayoutManager(mlayoutManager);
        mRvArea.setAdapter(mAreaAdapter);
        // A district tap is the only step that commits a full province, city and district choice
        // to the form.
        mAreaAdapter.setOnItemClickListener(new AreaAdapter.onItemClick() {
            @Override
            public void onClick(int pos, String name) {
                // The tentative district is recorded and highlighted before the commit below.
                mArea = name;
                mTvArea.setText(mArea);
                mTvArea.setVisibility(View.VISIBLE);
                mAid = areaList.get(pos).get("aId").toString();
                mAreaAdapter.setPid(mAid);
                mAreaAdapter.notifyDataSetChanged();
                mLlSelect.setVisibility(View.GONE);
                // Only non-empty tentative values overwrite the committed ones. While editing a
                // row with province P and city C, tapping the area tab and picking D leaves mPid
                // and mCid empty, so pId and cId stay and only aId changes; the label becomes "P C
                // D".
                if (!mPid.isEmpty()) {
                    pId = mPid;
                }
                if (!mCid.isEmpty()) {
                    cId = mCid;
                }
                if (!mAid.isEmpty()) {
                    aId = mAid;
                }
                if (!mProvincs.isEmpty()) {
                    provincs = mProvincs;
                }
                if (!mCity.isEmpty()) {
                    city = mCity;
                }
                if (!mArea.isEmpty()) {
                    area = mArea;
                }
                // The label is built from the committed names joined by single spaces, matching
                // the user_provinces format from case 1.
                provinces.setText(provincs + " " + city + " " + area);
                provinces.setTextColor(getResources().getColor(R.color.theme_defaultText));
                // The dismiss listener then clears the tentative values, which have already been
                // copied.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Appends the cities of the province at this index of beans to cityList, so callers reset
     * cityList first.
     */
    private void initCityData(int position) {
        // Stored for initAreaData, which reads this province's children.
        mCityInfoBean = beans.get(position);
        for (int a = 0; a < mCityInfoBean.getChild().size(); a++) {
            Map<String, Object> map = new HashMap<>();
            map.put("city", mCityInfoBean.getChild().get(a).getName());
            map.put("cId", mCityInfoBean.getChild().get(a).getId());
            cityList.add(map);
        }
        // Shared through MyApplication so the city tab can reload the same list later.
        app.setCityList(cityList);
    }

    private void initAreaData(int position) {
        // Districts of the city at this index within the province last expanded.
        lsAreaBean = mCityInfoBean.getChild().get(position).getChild();
        for (int a = 0; a < lsAreaBean.size(); a++) {
            Map<String, Object> map = new HashMap<>();
            map.put("area", lsAreaBean.get(a).getName());
            map.put("aId", lsAreaBean.get(a).getId());
            areaList.add(map);
        }
        // Shared the same way for the area tab.
        app.setAreaList(areaList);
    }

    //处理编辑
    private void fun_handleEdit(int position) {
        // Copies the row into the form and into the committed region fields, so saving without
        // reopening the picker resends the same region.
        maid = Integer.parseInt(addressList.get(position).get("aid").toString());
        userName.setText(addressList.get(position).get("user_name").toString());
        userPhone.setText(addressList.get(position).get("user_phone").toString());
        userAddress.setText(addressList.get(position).get("address").toString());
        // String.valueOf keeps the ids as strings, like those stored by case 1 and compared in
        // initData.
        pId = String.valueOf(addressList.get(position).get("pId"));
        cId = String.valueOf(addressList.get(position).get("cId"));
        aId = String.valueOf(addressList.get(position).get("aId"));
        provincs = addressList.get(position).get("provinces").toString();
        city = addressList.get(position).get("citys").toString();
        area = addressList.get(position).get("districts").toString();
        // Only 1 or 0 sets the switch; any other value leaves it unchanged.
        int is_default = Integer.parseInt(addressList.get(position).get("is_default").toString());
        if (is_default == 1) {
            switchBtn.setChecked(true);
        } else if (is_default == 0) {
            switchBtn.setChecked(false);
        }
        // Showing the region text instead of the placeholder is what makes initData open the
        // picker on this region.
        provinces.setText(addressList.get(position).get("user_provinces").toString());
        provinces.setTextColor(getResources().getColor(R.color.theme_defaultText));
    }

    //处理删除
    private void fun_handleDel(final int position, final int aid) {
        // The confirm dialog is shown through a static call, and its button listener is then set
        // on the shared instance.
        AlertDialogUtils alertDialogUtils = AlertDialogUtils.getInstance();
        AlertDialogUtils.showConfirmDialog(this, "确定删除此地址吗？", "删除之后无法恢复，请谨慎考虑！");
        alertDialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                // Either button re-arms isFirstClick, so the next item tap is accepted.
                isFirstClick = true;
                dialog.dismiss();
                // Kept in a field so the worker thread can dismiss it after the request.
                loading_dialog = AlertDialogUtils.showLoadingDialog(GoodAddress.this);
                try {
                    // Sends act "del" with the address id and posts the result to case 5.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Map<String, Object> map = new HashMap<>();
                            map.put("act", "del");
                            map.put("user_token", userToken);
                            map.put("aid", aid);
                            JSONObject JO_delAddress = Helper.httpRequest("addressAct", map);
                            // A Message carries one object, so the reply and the list index are
                            // packed into one JSON wrapper.
                            JSONObject JO = new JSONObject();
                            try {
                                JO.put("jo", JO_delAddress);
                                JO.put("position", position);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                            // The loading dialog is dismissed before the result is posted.
                            loading_dialog.dismiss();
                            Message msg = handler.obtainMessage();
                            msg.what = 5;
                            msg.obj = JO;
                            handler.sendMessage(msg);
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cancelling only re-arms the guard and closes the dialog; nothing is sent.
            @Override
            public void onNegativeButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
            }
        });
    }

    //添加地址和编辑地址
    private void addressAct() {
        // Checks run in order (name, phone, phone length, region, street address), and each
        // failure shows a toast, re-arms isProFirstClick so save can be pressed again, and stops
        // before any request.
        if (TextUtils.isEmpty(inputUserName)) {
            ToolUtils.midToast(this, "请输入姓名", 1000);
            isProFirstClick = true;
            return;
        }
        if (TextUtils.isEmpty(inputUserPhone)) {
            ToolUtils.midToast(this, "请输入手机号", 1000);
            isProFirstClick = true;
            return;
        }
        // Only a lower bound: "1380000000" with 10 digits is rejected, while any string of 11 or
        // more characters passes.
        if (inputUserPhone.length() < 11) {
            ToolUtils.midToast(getApplicationContext(), "请输入正确的手机号码", 1000);
            isProFirstClick = true;
            return;
        }
        // The placeholder label means no region has been committed yet, so pId, cId and aId would
        // not be valid to send.
        if (provinces.getText().equals("点击选择")) {
            ToolUtils.midToast(this, "请选择所在省市区", 1000);
            isProFirstClick = true;
            return;
        }
        if (TextUtils.isEmpty(inputUserAddress)) {
            ToolUtils.midToast(this, "请输入详细地址", 1000);
            isProFirstClick = true;
            return;
        }
        // After validation, one request carries both add and edit; option decides which, and the
        // reply goes to case 4.
        try {
            loading_dialog = AlertDialogUtils.showLoadingDialog(GoodAddress.this);
            new Thread() {
                public void run() {
                    super.run();
                    Map map = new HashMap();
                    map.put("user_token", userToken);
                    map.put("act", option);
                    // maid is sent whichever option is set; for an edit it is the id loaded by
                    // fun_handleEdit.
                    map.put("aid", maid);
                    map.put("consignee", inputUserName);
                    map.put("mobile", inputUserPhone);
                    map.put("province", pId);
                    map.put("city", cId);
                    map.put("district", aId);
                    map.put("address", inputUserAddress);
                    map.put("is_default", int_default);
                    map.put("tag", tag);
                    // Unlike the other calls, this one sends the map as a JSON object body through
                    // httpRequestJson.
                    JSONObject JO_addressAct = Helper.httpRequestJson("addressAct", new JSONObject(map));
                    // Re-armed from the worker thread before the reply is posted, so a failed save
                    // can be retried.
                    isProFirstClick = true;
                    loading_dialog.dismiss();
                    Message msg = handler.obtainMessage();
                    msg.obj = JO_addressAct;
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves the add button on the screen and the save, close and region buttons
        // in the form popup.
        switch (view.getId()) {
            case R.id.addBtn://添加
                // Opens an empty form in add mode; is_edit false means closing it later keeps the
                // typed text.
                if (isFirstClick) {
                    isFirstClick = false;
                    option = "add";
                    is_edit = false;
                    createAddressWindow();
                    address_title.setText("添加收货地址");
                }
                break;
            case R.id.checkProvince://选择省份弹框
                // The picker is built from beans, which stays null until the region data has come.
                if (beans == null) {
                    // Without region data the picker cannot be built, so only the network toast is
                    // shown.
                    ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                } else if (isProFirstClick) {
                    isProFirstClick = false;
                    // While the picker is open the form gets a white background and the mark view
                    // is shown; the picker's dismiss listener undoes both.
                    address_popupView_parent.setBackgroundResource(R.color.white);
                    mark.setVisibility(View.VISIBLE);
                    // The keyboard is hidden so the bottom picker is not drawn under it.
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // The view argument is passed along but not read by createProvinceWindow.
                    createProvinceWindow(view);
                }
                break;
            case R.id.saveBtn://保存添加地址
                // isProFirstClick blocks a second save while a request is in flight; addressAct or
                // its worker thread re-arms it.
                if (isProFirstClick) {
                    isProFirstClick = false;
                    addressAct();
                }
                break;
            case R.id.closeAddressBtn://关闭弹框
                if (is_edit) {
                    // Edit mode wipes the form on close; the dismiss listener then runs the same
                    // reset and re-arms isFirstClick.
                    userName.setText("");
                    userPhone.setText("");
                    userAddress.setText("");
                    switchBtn.setChecked(false);
                    provinces.setText("点击选择");
                    provinces.setTextColor(getResources().getColor(R.color.theme_textColor));
                    pId = null;
                    int_default=0;
                }
                // Dismissing triggers the form's dismiss listener, which restores the screen's
                // full brightness.
                address_popupWindow.dismiss();
                break;
        }
    }
}
