/*
 * Shows the signed-in user's shipping addresses and lets the user set a default, edit, delete or
 * add an address. Editing and adding use a popup form, and the form opens a second popup to pick
 * province, city and district. Each server call runs on a short-lived worker thread and posts its
 * reply to a main-looper handler: message 1 carries the list, 2 the set-default reply, 3 the
 * region list, 4 the save reply, 5 the delete reply and 6 the region version. Region data is
 * cached through ToolUtils under a version key and parsed into beans, which feeds the picker. The
 * picker holds tentative choices in the m-prefixed fields and copies them into pId, cId, aId and
 * the region names that a save sends. isFirstClick and isProFirstClick block repeated taps while a
 * popup, dialog or request is still open.
 */
package com.example.chunjiafu.mime.mime.address;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
 * The activity itself handles clicks on the add button and on the form's close, save and region
 * controls. Row taps reach itemOnClick through the adapter's listener instead. Worker threads read
 * fields such as userToken, maid and the inputs, and they write the tap-guard flags.
 */
public class ViewAddressList extends AppCompatActivity implements View.OnClickListener {
    private TextView back_text;
    private View top_nav;
    private ImageView backoff;
    private LinearLayout layout_parent;
    private LinearLayout nodata;
    private RecyclerView listView;
    private Message msg;
    private LinearLayout network_container;
    private LinearLayout container;

    private PopupWindow address_popupWindow;
    private View address_popupView;
    private EditText userName, userPhone, userAddress;
    private Switch switchBtn;
    private Button saveBtn;
    private LinearLayout checkProvince;
    private TextView provinces;
    private ImageView closeAddressBtn;
    private TextView address_title, mark;
    private static final String TAG = "address------";
    private RelativeLayout address_popupView_parent;
    private String userToken;

    private ViewAddressAdapter viewAddressAdapter;

    private LinearLayout layout_province, layout_city, layout_area, mLlSelect;
    private RecyclerView mRvProvince;
    private RecyclerView mRvCity;
    private RecyclerView mRvArea;
    private TextView mTvProvince;
    private TextView mTvCity;
    private TextView mTvArea;

    private PopupWindow popupWindow;  //显示选择省市区的弹框
    private View popupWindow_view;

    private ProvinceAdapter mProvinceAdapter;
    private CityAdapter mCityAdapter;
    private AreaAdapter mAreaAdapter;


    private CityInfoBean mCityInfoBean;
    private ArrayList<CityInfoBean> beans;
    private List<CityInfoBean.AreaBean> lsAreaBean;
    /**
     * addressList holds one map per address row, with keys aid, is_default, user_name, pId, cId,
     * aId and others. Rows are looked up by adapter position, and the adapter receives this same
     * list through setData. The list is null after the server returns an empty data array.
     * provinceList, cityList and areaList hold picker rows keyed pro/pId, city/cId and area/aId.
     */
    private List<Map<String, Object>> addressList = null, provinceList = null, cityList = null, areaList = null;
    private LinearLayout mTxtSure;
    private AlertDialog loading_dialog;

    /**
     * These are the committed region names that the form shows. Only an area pick, one of three
     * province ids, or loading a row for edit changes them.
     */
    private String provincs, city, area;
    /**
     * These are the tentative picks made while the region picker is open. Its dismiss listener
     * resets them to empty strings, so they never outlive one opening of the picker.
     */
    private String mProvincs = "", mCity = "", mArea = "", mPid = "", mCid = "", mAid = "";


    /**
     * maid is the aid of the row last opened for edit or delete, and every save sends it,
     * including adds. int_default mirrors the switch (1 on, 0 off). tag starts at 0, and no code
     * in this class changes it.
     */
    private int maid, int_default, tag = 0;
    /**
     * inputUserName, inputUserPhone and inputUserAddress mirror the form fields through text
     * watchers, and addressAct validates these copies. pId, cId and aId are the committed ids sent
     * on save. option is "add" or "edit" and is sent as act.
     */
    private String inputUserName, inputUserPhone, inputUserAddress, pId, cId, aId, option;
    private MyApplication app;
    private Button btnAddAddress;
    private Button refreshBtn;
    /**
     * is_edit is true while the form was opened from a row's edit button. Closing the form then
     * wipes it, while an add draft is kept because the form view is reused.
     */
    private Boolean is_edit = false;
    /**
     * isFirstClick blocks a second tap on add, edit, delete or refresh until the current popup,
     * dialog or list request ends. isProFirstClick guards both the save button and the region
     * picker, so neither can start while the other is busy.
     */
    private Boolean isFirstClick = true, isProFirstClick = true;
    /**
     * The handler is bound to the main looper, so replies produced on worker threads update views
     * on the UI thread. message.what selects the branch. Returning false also lets the Handler's
     * own handleMessage run, which has no override here.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    try {
                        JSONObject jo = (JSONObject) message.obj;
                        if (jo != null) {
                            // The list call treats status 1000 as success. The save and
                            // set-default branches treat 1004 as success, and delete treats 1000
                            // as success, so each branch checks its own code.
                            if (jo.getInt("status") == 1000) {
                                container.setVisibility(View.VISIBLE);
                                network_container.setVisibility(View.GONE);
                                JSONArray ja = jo.getJSONArray("data");
                                if (ja.length() > 0) {
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject obj = ja.getJSONObject(i);
                                        Map<String, Object> mapList = new HashMap<String, Object>();
                                        String provincs = obj.getString("provinces");
                                        String city = obj.getString("citys");
                                        String area = obj.getString("districts");
                                        String address_tree = obj.getString("address");
                                        mapList.put("aid", obj.getInt("id"));
                                        mapList.put("is_default", obj.getInt("is_default"));
                                        mapList.put("user_name", obj.getString("consignee"));
                                        mapList.put("user_phone", obj.getString("mobile"));
                                        // Joined with single spaces, for example "A B C"; the edit
                                        // form in fun_handleEdit shows this text as it is.
                                        mapList.put("user_provinces", provincs + " " + city + " " + area);
                                        mapList.put("provinces", provincs);
                                        mapList.put("citys", city);
                                        mapList.put("districts", area);
                                        mapList.put("address", address_tree);
                                        // String.valueOf turns a numeric or a text id into text,
                                        // so 12 and "12" both become "12". fun_handleEdit and
                                        // initData rely on these ids being strings. A missing key
                                        // throws JSONException, which the catch below swallows;
                                        // rows added before it stay in addressList, but setData
                                        // and fun_isEmpty are skipped.
                                        mapList.put("pId", String.valueOf(obj.get("province")));
                                        mapList.put("cId", String.valueOf(obj.get("city")));
                                        mapList.put("aId", String.valueOf(obj.get("district")));
                                        mapList.put("street", obj.getString("street"));
                                        mapList.put("address_tree", obj.getString("address_tree"));
                                        // Rows are appended, not replaced, so every reload must
                                        // start from a fresh list; onCreate, the refresh button and
                                        // message 4 create a new addressList before calling RecList.
                                        addressList.add(mapList);
                                    }
                                } else {
                                    // fun_isEmpty treats null and an empty list the same, and both
                                    // show the no-data panel.
                                    addressList = null;
                                }
                                viewAddressAdapter.setData(addressList);
                            }
                            // This runs for any non-null reply. With a status other than 1000, the
                            // fresh empty list the caller created makes the no-data panel show.
                            fun_isEmpty(addressList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        JSONObject jo = (JSONObject) message.obj;
                        if (jo != null) {
                            // On 1004 the optimistic flags set in itemOnClick stay as they are. On
                            // any other status, every row's is_default is set to 0 and the earlier
                            // default is not restored; for example, tapping row 8 while row 5 was
                            // default leaves neither marked.
                            if (jo.getInt("status") == 1004) {
                            } else {
                                for (int i = 0; i < addressList.size(); i++) {
                                    addressList.get(i).put("is_default", 0);
                                }
                                viewAddressAdapter.setData(addressList);
                                ToolUtils.midToast(ViewAddressList.this, "操作失败", 1000);
                            }
                        } else {
                            // A null reply means the request produced nothing. The optimistic
                            // default flags stay on screen, and only this toast appears.
                            ToolUtils.midToast(ViewAddressList.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        JSONObject jo = (JSONObject) message.obj;
                        if (jo != null) {
                            JSONArray ja = jo.getJSONArray("data");
                            // The downloaded list is stored under "RegionData", so later visits
                            // with an unchanged version can parse the cache without a download.
                            ToolUtils.setRegionData(ViewAddressList.this, "RegionData", ja);
                            beans = new ArrayList<>();
                            // beans feeds the picker; initData reads it when the province window
                            // opens, which the region field allows only once message 3 or 6 has
                            // filled it.
                            beans = ToolUtils.fun_getJsonParser(ja);
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        JSONObject jo = (JSONObject) message.obj;
                        Log.i(TAG, "handleMessage:dddd " + jo);
                        if (jo != null) {
                            if (jo.getInt("status") == 1004) {
                                // A save counts as successful on 1004. The form is closed and
                                // reset, and a fresh addressList is created before RecList because
                                // message 1 appends rows.
                                address_popupWindow.dismiss();
                                userName.setText("");
                                userPhone.setText("");
                                userAddress.setText("");
                                switchBtn.setChecked(false);
                                provinces.setText("点击选择");
                                provinces.setTextColor(getResources().getColor(R.color.theme_textColor));
                                int_default = 0;
                                pId = null;
                                addressList = new ArrayList<>();
                                RecList();
                                ToolUtils.midToast(ViewAddressList.this, jo.getString("msg"), 1000);
                            } else {
                                ToolUtils.midToast(ViewAddressList.this, jo.getString("msg"), 1000);
                            }
                        } else {
                            ToolUtils.midToast(ViewAddressList.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        JSONObject jo = (JSONObject) message.obj;
                        // The delete worker wraps its reply as {jo, position}. Android's
                        // JSONObject.put with a null value removes the key, so a missing "jo"
                        // means the request returned null.
                        if (jo.has("jo")) {
                            int position = Integer.parseInt(jo.get("position").toString());
                            jo = jo.getJSONObject("jo");
                            if (jo.getInt("status") == 1000) {
                                // The row is removed at the position that was tapped, then the
                                // list is handed back to the adapter and the empty-state panel is
                                // updated.
                                viewAddressAdapter.removeData(position);
                                viewAddressAdapter.setData(addressList);
                                fun_isEmpty(addressList);
                                Toast.makeText(ViewAddressList.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ViewAddressList.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        JSONObject jo = (JSONObject) message.obj;
                        if (jo != null) {
                            // The version reply signals success with the "code" key, not "status".
                            if (jo.getInt("code") == 1000) {
                                String ver = jo.getString("data");
                                // With the same version, the cached data is reused if present and
                                // downloaded otherwise. With a different version, say "3" cached
                                // and "4" received, the data is downloaded and "4" is stored;
                                // message 3 then caches the new list.
                                if (ver.equals(ToolUtils.getRegionVersion(ViewAddressList.this, "RegionVersion"))) {
                                    if (ToolUtils.getRegionData(ViewAddressList.this, "RegionData").length() == 0) {
                                        getRegionData(getApplicationContext());
                                    } else {
                                        JSONArray ja = ToolUtils.getRegionData(ViewAddressList.this, "RegionData");
                                        beans = new ArrayList<>();
                                        beans = ToolUtils.fun_getJsonParser(ja);
                                    }
                                } else {
                                    getRegionData(getApplicationContext());
                                    ToolUtils.setRegionVersion(ViewAddressList.this, "RegionVersion", ver);
                                }
                            }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_address_list);
        // The token is read once here, and every request in this class sends it as user_token.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        app = ((MyApplication) this.getApplication());
        // The list must exist before message 1 appends rows to it.
        addressList = new ArrayList<>();
        handle_title();
        initView();
    }

    private void handle_title() {
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        // The title bar shows this label, and the back arrow finishes the activity.
        back_text.setText("我的收货地址");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        layout_parent = findViewById(R.id.layout_parent);
        nodata = findViewById(R.id.nodata);
        listView = findViewById(R.id.address_list);
        btnAddAddress = findViewById(R.id.add_address);
        btnAddAddress.setOnClickListener(this);
        container = findViewById(R.id.container);
        network_container = findViewById(R.id.network_container);
        refreshBtn = findViewById(R.id.refreshBtn);
        // The adapter is created before RecList so message 1 can call setData. The region version
        // is fetched at the same time so picker data is usually ready before the form opens.
        createAddressAdapter();
        RecList();
        getRegionVersion();
    }

    private void RecList() {
        try {
            // When offline, the list is hidden and a retry panel appears. Its button reloads with
            // a fresh list and checks the region version again. isFirstClick stops a double reload
            // and is set back to true when the request finishes or the device is found offline
            // again.
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                isFirstClick = true;
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isFirstClick) {
                            isFirstClick = false;
                            addressList = new ArrayList<>();
                            RecList();
                            getRegionVersion();
                        }
                    }
                });
            } else {
                // When online, a loading dialog is shown, the worker posts message 1, and the
                // dialog is dismissed only after the reply is posted.
                AlertDialog dialog = AlertDialogUtils.showLoadingDialog(this);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("user_token", userToken);
                        JSONObject jo = Helper.httpRequest("RecList", map);
                        // This re-enables the add, edit, delete and refresh taps once the list
                        // request has returned.
                        isFirstClick = true;
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jo;
                        handler.sendMessage(msg);
                        dialog.dismiss();
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one of the list and the no-data panel is visible at a time, chosen by whether rows
     * holds at least one item.
     */
    private void fun_isEmpty(List<Map<String, Object>> rows) {
        if (rows != null && rows.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
        }
    }

    private void createAddressAdapter() {
        LinearLayoutManager layout = new LinearLayoutManager(this);
        listView.setLayoutManager(layout);//这里用线性显示 类似于listview

        viewAddressAdapter = new ViewAddressAdapter(this);
        listView.setAdapter(viewAddressAdapter);
        // Row taps are wired right after the adapter is attached, so rows rendered by setData
        // already report clicks.
        itemOnClick();
    }

    private void itemOnClick() {
        viewAddressAdapter.setMonItemClickListener(new ViewAddressAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(View v, ViewAddressAdapter.ViewName item, int position) {
                switch (v.getId()) {
                    case R.id.setDefaultBtn:
                    case R.id.radioGroup:
                        //设为默认收货地址
                        int aid = Integer.parseInt(addressList.get(position).get("aid").toString());
                        if (Integer.parseInt(addressList.get(position).get("is_default").toString()) == 0) {
                            handle_setDefault(aid);
                        }
                        for (int i = 0; i < addressList.size(); i++) {
                            Map<String, Object> m = addressList.get(i);
                            if (Integer.parseInt(m.get("aid").toString()) == aid) {
                                m.put("is_default", 1);
                            } else {
                                m.put("is_default", 0);
                            }
                        }
                        viewAddressAdapter.setData(addressList);
                        break;
                    case R.id.editBtn:
                        // Edit and delete share isFirstClick with the add button, so only one form
                        // or delete dialog can open at a time.
                        if (isFirstClick) {
                            isFirstClick = false;
                            option = "edit";
                            is_edit = true;
                            // createAddressWindow must run before fun_handleEdit. It binds the
                            // form widgets and text watchers, so the setText calls in
                            // fun_handleEdit also fill the input fields that addressAct validates.
                            // On the first edit, the widgets would otherwise still be null.
                            createAddressWindow();
                            fun_handleEdit(position);
                            address_title.setText("编辑收货地址");
                        }
                        break;
                    case R.id.delBtn:
                        if (isFirstClick) {
                            isFirstClick = false;
                            // The row's aid is kept in maid and also passed directly to
                            // fun_handleDel, which sends it in the delete request.
                            maid = Integer.parseInt(addressList.get(position).get("aid").toString());
                            fun_handleDel(position, maid);
                        }
                        break;
                }
            }
        });
    }

    private void handle_setDefault(int aid) {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("user_token", userToken);
                    // Only the token and aid are sent, and message 2 receives the reply, null or
                    // not.
                    map.put("aid", aid);
                    JSONObject jo = Helper.httpRequestJson("set_default", new JSONObject(map));
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = jo;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createAddressWindow() {
        // The form view is inflated once and reused, so text typed during an add survives closing
        // the popup. A new PopupWindow wraps it each time.
        if (address_popupView == null) {
            address_popupView = getLayoutInflater().inflate(R.layout.popup_address, null);
        }
        // The popup is focusable so its edit fields can take keyboard input.
        address_popupWindow = new PopupWindow(address_popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置PopupWindow显示的背景色或背景图
        address_popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        // The activity is dimmed to 0.4 alpha while the form is open, and the dismiss listener
        // restores it to 1.
        ToolUtils.setAlpha(ViewAddressList.this, 0.4f);
        address_popupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.CENTER, 0, 0);
        //监听窗口
        address_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissing the form re-enables the add and row buttons. In edit mode it also
                // wipes the form, so a later add starts blank.
                isFirstClick = true;
                ToolUtils.setAlpha(ViewAddressList.this, 1f);
                if (is_edit) {
                    //给地址添加初始值和pid
                    userName.setText("");
                    userPhone.setText("");
                    userAddress.setText("");
                    switchBtn.setChecked(false);
                    provinces.setText("点击选择");
                    provinces.setTextColor(getResources().getColor(R.color.theme_textColor));
                    int_default = 0;
                    pId = null;
                }
            }
        });
        //获得PopupWindow中的控件对象
        initPopupView();
    }

    private void initPopupView() {
        // findViewById returns the same widgets each time because the view is reused, and the
        // listeners and watchers are registered again on them.
        address_popupView_parent = address_popupView.findViewById(R.id.address_popupView_parent);
        userName = address_popupView.findViewById(R.id.userName);
        userPhone = address_popupView.findViewById(R.id.userPhone);
        userAddress = address_popupView.findViewById(R.id.userAddress);
        switchBtn = address_popupView.findViewById(R.id.switchBtn);
        saveBtn = address_popupView.findViewById(R.id.saveBtn);
        checkProvince = address_popupView.findViewById(R.id.checkProvince);
        provinces = address_popupView.findViewById(R.id.provinces);
        closeAddressBtn = address_popupView.findViewById(R.id.closeAddressBtn);
        address_title = address_popupView.findViewById(R.id.address_title);
        mark = address_popupView.findViewById(R.id.mark);
        saveBtn.setText("保存");

        closeAddressBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        checkProvince.setOnClickListener(this);
        getInputValue();
    }

    /**
     * 获取输入框的值
     */
    private void getInputValue() {
        // Each watcher copies the final text into its input field. This includes programmatic
        // setText calls, such as the resets and fun_handleEdit.
        userName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputUserName = s.toString();
            }
        });
        userPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputUserPhone = s.toString();
            }
        });
        userAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputUserAddress = s.toString();
            }
        });
        // setChecked fires this listener only when the checked state changes, which is why the
        // reset paths also set int_default to 0 directly.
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
     * 省市区三级联动
     */
    private void createProvinceWindow(View v) {
        // 尝试去 得到popupWindow的view
        if (popupWindow_view == null) {
            // The picker view is inflated once and kept. Its lists are rebuilt each time it opens.
            popupWindow_view = getLayoutInflater().inflate(R.layout.view_dialog_city_picker, null, false);
        }
        //初始化PopupWindow
        int popupHeight = ToolUtils.getWindowHeight(this) * 53 / 100;
        // The height is 53 percent of the window height, multiplied before the integer division:
        // 2000 px gives 1060, and 1999 gives 1059.
        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, true);
        //设置PopupWindow的动画
        popupWindow.setAnimationStyle(R.style.share_animation);
        //显示PopupWindow，其中：第一个参数是PopupWindow的父View，第二个参数是PopupWindow相对父的位置，
        popupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.BOTTOM, 0, 0);
        //监听窗口
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The picker can be opened again, the form background and overlay are restored,
                // and tentative picks are dropped. Committed picks stay, so closing without
                // choosing an area keeps the previous region.
                isProFirstClick = true;
                address_popupView_parent.setBackgroundResource(R.color.transparent);
                mark.setVisibility(View.GONE);
                mPid = "";
                mCid = "";
                mAid = "";
                mProvincs = "";
                mCity = "";
                mArea = "";
            }
        });
        //获得PopupWindow中的控件对象
        initProvinceView();
    }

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
        // Fresh lists are needed on every opening because initData and initCityData only append.
        provinceList = new ArrayList<>();
        cityList = new ArrayList<>();
        areaList = new ArrayList<>();
        createProvinceAdapter();
        createCityAdapter();
        createAreaAdapter();
        // initData needs beans to be non-null, and the checkProvince guard in onClick ensures
        // that.
        initData(beans);
        initClickListener();
    }

    /**
     * 获取省市区数据
     */
    private void getRegionData(Context context) {
        try {
            // The region list is fetched on a worker thread and handed to message 3, which caches
            // and parses it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jo = Helper.httpRequest("getRegionList");
                    Message message = handler.obtainMessage();
                    message.obj = jo;
                    message.what = 3;
                    handler.sendMessage(message);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取地区版本号
     */
    private void getRegionVersion() {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The version check goes to message 6, which decides whether the cached region
                    // list can be reused.
                    JSONObject jo = Helper.httpRequestJson("getRegionVersion");
                    Message message = handler.obtainMessage();
                    message.obj = jo;
                    message.what = 6;
                    handler.sendMessage(message);
                    Log.i(TAG, "run: 顶顶顶顶顶" + jo);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createProvinceAdapter() {
        mProvinceAdapter = new ProvinceAdapter(getApplicationContext());
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvProvince.setLayoutManager(manager);
        mRvProvince.setAdapter(mProvinceAdapter);
        mProvinceAdapter.setOnItemClickListener(new ProvinceAdapter.onItemClick() {
            @Override
            public void onClick(int position, String pro) {
                // A new city list is needed because initCityData appends to whatever list it
                // finds.
                cityList = new ArrayList<>();
                mProvincs = pro;
                mTvProvince.setText(mProvincs);
                // provinceList is built from beans in the same order, so the same position indexes
                // both.
                mPid = (String) provinceList.get(position).get("pId");
                mProvinceAdapter.setPid(mPid);
                mProvinceAdapter.notifyDataSetChanged();
                // Picking one of these three province ids commits the province alone, with cId and
                // aId set to empty strings, and closes the picker. The rest of this method still
                // runs afterward.
                if (mPid.equals(String.valueOf(47493)) || mPid.equals(String.valueOf(47494)) || mPid.equals(String.valueOf(47495))) {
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
                    popupWindow.dismiss();
                }
                // Only the province tab and the select tab are shown, with the select tab marked,
                // while the city list is offered.
                layout_province.setSelected(false);
                layout_city.setSelected(false);
                layout_area.setSelected(false);
                mLlSelect.setSelected(true);
                layout_province.setVisibility(View.VISIBLE);
                layout_city.setVisibility(View.GONE);
                layout_area.setVisibility(View.GONE);
                mLlSelect.setVisibility(View.VISIBLE);
                initCityData(position);
                // Clearing mCid removes any city highlight left over from an earlier province.
                mCid = null;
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
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvCity.setLayoutManager(manager);
        mRvCity.setAdapter(mCityAdapter);
        mCityAdapter.setOnItemClickListener(new CityAdapter.onItemClick() {
            @Override
            public void onClick(int position, String city) {
                // A new area list is needed because initAreaData appends.
                areaList = new ArrayList<>();
                mCity = city;
                mTvCity.setText(mCity);
                // cityList follows the order of mCityInfoBean's children, so initAreaData can use
                // the same position.
                mCid = cityList.get(position).get("cId").toString();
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
                initAreaData(position);
                // Clearing mAid removes any area highlight left over from an earlier city.
                mAid = null;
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
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvArea.setLayoutManager(manager);
        mRvArea.setAdapter(mAreaAdapter);
        mAreaAdapter.setOnItemClickListener(new AreaAdapter.onItemClick() {
            @Override
            public void onClick(int position, String area) {
                mArea = area;
                mTvArea.setText(mArea);
                mTvArea.setVisibility(View.VISIBLE);
                mAid = areaList.get(position).get("aId").toString();
                mAreaAdapter.setPid(mAid);
                mAreaAdapter.notifyDataSetChanged();
                // Picking an area completes the selection, so the select tab is hidden.
                mLlSelect.setVisibility(View.GONE);
                // Only non-empty tentative values overwrite committed ones. After a normal
                // province, city and area pick, all six are copied; for example, A, B and C give
                // the text "A B C".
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
                // This is the same space-joined form as user_provinces, so edited and fresh rows
                // display alike.
                provinces.setText(provincs + " " + city + " " + area);
                provinces.setTextColor(getResources().getColor(R.color.theme_defaultText));
                popupWindow.dismiss();
            }
        });
    }

    //省数据填充
    private void initData(ArrayList<CityInfoBean> beans) {
        // The province rows are built from beans in order, with name under "pro" and id under
        // "pId".
        for (int i = 0; i < beans.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("pro", beans.get(i).getName());
            map.put("pId", beans.get(i).getId());
            provinceList.add(map);
        }
        mRvProvince.setVisibility(View.VISIBLE);
        mRvCity.setVisibility(View.VISIBLE);
        mRvArea.setVisibility(View.VISIBLE);
        // The placeholder text means no region is committed yet, so only the select tab shows.
        // Otherwise the committed names fill the tabs.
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
            // For the three province ids that commit alone, the city and area tabs are hidden.
            if (pId.equals(String.valueOf(47493)) || pId.equals(String.valueOf(47494)) || pId.equals(String.valueOf(47495))) {
                Log.i(TAG, "initData: ddss" + pId);
                layout_city.setVisibility(View.GONE);
                layout_area.setVisibility(View.GONE);
            }
            mLlSelect.setVisibility(View.GONE);
            mTvProvince.setText(provincs);
            mTvCity.setText(city);
            mTvArea.setText(area);
            if (pId != null) {
                mProvinceAdapter.setPid(pId);
            }
            // The city list for the committed province and the area list for the committed city
            // are rebuilt, so tapping those tabs can show them. Matching is done by id with
            // equals.
            for (int i = 0; i < provinceList.size(); i++) {
                if (provinceList.get(i).get("pId").equals(pId)) {
                    initCityData(i);
                    for (int j = 0; j < cityList.size(); j++) {
                        if (cityList.get(j).get("cId").equals(cId)) {
                            initAreaData(j);
                        }
                    }
                }
            }
        }
        // Province rows reach the adapter only after the loop, so the highlight set above applies
        // on the first draw.
        mProvinceAdapter.setData(provinceList);
    }

    /**
     * 点击事件监听
     */
    private void initClickListener() {
//确定
        mTxtSure.setOnClickListener(new View.OnClickListener() {
            // Confirm commits nothing itself. The dismiss listener drops the tentative picks, and
            // only area taps or the three special province ids commit.
            @Override
            public void onClick(View view) {
                mark.setVisibility(View.GONE);
                popupWindow.dismiss();//关闭窗口
            }
        });
        // Each tab tap marks its tab as selected and shows only the matching list.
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
        mTvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_province.setSelected(false);
                layout_city.setSelected(true);
                layout_area.setSelected(false);
                mLlSelect.setSelected(false);
                mRvProvince.setVisibility(View.GONE);
                mRvCity.setVisibility(View.VISIBLE);
                mRvArea.setVisibility(View.GONE);
                // The city tab reloads the city list last stored in the application by
                // initCityData. It highlights the tentative city, or the committed cId when no
                // city has been picked in this opening.
                if (app.getCityList() != null) {
                    cityList = app.getCityList();
                    if (mCid.isEmpty()) {
                        mCityAdapter.setPid(cId);
                    } else {
                        mCityAdapter.setPid(mCid);
                    }
                    mCityAdapter.setData(cityList);
                }
            }
        });
        mTvArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_province.setSelected(false);
                layout_city.setSelected(false);
                layout_area.setSelected(true);
                mRvProvince.setVisibility(View.GONE);
                mRvCity.setVisibility(View.GONE);
                mRvArea.setVisibility(View.VISIBLE);
                // The area tab works like the city tab, using the area list stored by initAreaData
                // and falling back to the committed aId.
                if (app.getAreaList() != null) {
                    areaList = app.getAreaList();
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

    //市数据填充
    private void initCityData(int position) {
        // position must index beans; mCityInfoBean is kept so initAreaData can read this
        // province's cities.
        mCityInfoBean = beans.get(position);
        for (int i = 0; i < mCityInfoBean.getChild().size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("city", mCityInfoBean.getChild().get(i).getName());
            map.put("cId", mCityInfoBean.getChild().get(i).getId());
            cityList.add(map);
        }
        // Storing the list in the application lets the city tab reload it later.
        app.setCityList(cityList);
    }

    //区数据填充
    private void initAreaData(int position) {
        // initAreaData depends on an earlier initCityData having set mCityInfoBean, and position
        // indexes that province's cities.
        lsAreaBean = mCityInfoBean.getChild().get(position).getChild();
        for (int i = 0; i < lsAreaBean.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("area", lsAreaBean.get(i).getName());
            map.put("aId", lsAreaBean.get(i).getId());
            areaList.add(map);
        }
        // The area list is stored the same way for the area tab.
        app.setAreaList(areaList);
    }

    private void fun_handleEdit(int position) {
        // The row's values become the form text and the committed ids and names, so saving without
        // opening the picker resends the existing region.
        maid = Integer.parseInt(addressList.get(position).get("aid").toString());
        userName.setText(addressList.get(position).get("user_name").toString());
        userPhone.setText(addressList.get(position).get("user_phone").toString());
        userAddress.setText(addressList.get(position).get("address").toString());
        pId = String.valueOf(addressList.get(position).get("pId"));
        cId = String.valueOf(addressList.get(position).get("cId"));
        aId = String.valueOf(addressList.get(position).get("aId"));
        provincs = addressList.get(position).get("provinces").toString();
        city = addressList.get(position).get("citys").toString();
        area = addressList.get(position).get("districts").toString();
        // Only 1 and 0 change the switch; any other value leaves it as it was.
        int is_default = Integer.parseInt(addressList.get(position).get("is_default").toString());
        if (is_default == 1) {
            switchBtn.setChecked(true);
        } else if (is_default == 0) {
            switchBtn.setChecked(false);
        }
        // The combined text stops the form showing the placeholder, which lets addressAct accept
        // the region and initData show the committed tabs.
        provinces.setText(addressList.get(position).get("user_provinces").toString());
        provinces.setTextColor(getResources().getColor(R.color.theme_defaultText));
    }


    private void fun_handleDel(int position, int aid) {
        AlertDialogUtils dialogUtils = AlertDialogUtils.getInstance();
        // The confirm dialog is shown first, and its button listener is then set on the shared
        // AlertDialogUtils instance.
        AlertDialogUtils.showConfirmDialog(this, "确定删除此地址吗？", "删除之后无法恢复，请谨慎考虑！");
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(AlertDialog dialog) {
                // Both buttons re-enable isFirstClick, so row buttons work again whether the
                // delete goes ahead or not.
                isFirstClick = true;
                dialog.dismiss();
                loading_dialog = AlertDialogUtils.showLoadingDialog(ViewAddressList.this);
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // The reply and the row position travel together in one object, so
                                // message 5 knows which row to remove.
                                JSONObject bodyJson = null;
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("act", "del");
                                map.put("user_token", userToken);
                                map.put("aid", aid);
                                JSONObject jo = Helper.httpRequest("addressAct", map);
                                bodyJson = new JSONObject();
                                bodyJson.put("jo", jo);
                                bodyJson.put("position", position);
                                Message msg = handler.obtainMessage();
                                msg.what = 5;
                                msg.obj = bodyJson;
                                handler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The loading dialog closes after message 5 is posted, or after a JSON
                            // error stopped the message.
                            loading_dialog.dismiss();
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegativeButtonClick(AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
            }
        });
    }

    private void addressAct() {
        // The checks run in order, and the first failure shows its toast and stops. The order is
        // name, phone present, phone of at least 11 characters, region chosen, then detailed
        // address.
        if (TextUtils.isEmpty(inputUserName)) {
            ToolUtils.midToast(this, "请输入姓名", 1000);
        } else if (TextUtils.isEmpty(inputUserPhone)) {
            ToolUtils.midToast(this, "请输入手机号", 1000);
        } else if (inputUserPhone.length() < 11) {
            ToolUtils.midToast(getApplicationContext(), "请输入正确的手机号码", 1000);
        } else if (provinces.getText().equals("点击选择")) {
            ToolUtils.midToast(this, "请选择所在省市区", 1000);
        } else if (TextUtils.isEmpty(inputUserAddress)) {
            ToolUtils.midToast(this, "请输入详细地址", 1000);
        } else {
            // This blocks both saving again and opening the picker until the save request returns.
            isProFirstClick = false;
            try {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("user_token", userToken);
                        // option decides add versus edit on the server. maid names the edited row
                        // and is sent for adds as well.
                        map.put("act", option);
                        map.put("aid", maid);
                        map.put("consignee", inputUserName);
                        map.put("mobile", inputUserPhone);
                        map.put("province", pId);
                        map.put("city", cId);
                        map.put("district", aId);
                        map.put("address", inputUserAddress);
                        map.put("is_default", int_default);
                        // tag is sent as declared, since nothing in this class assigns it.
                        map.put("tag", tag);
                        JSONObject jo = Helper.httpRequestJson("addressAct", new JSONObject(map));
                        // Save and the picker are re-enabled before message 4 is posted, whatever
                        // the result.
                        isProFirstClick = true;
                        Message msg = handler.obtainMessage();
                        msg.obj = jo;
                        msg.what = 4;
                        handler.sendMessage(msg);
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_address:   //添加收货地址
                if (isFirstClick) {
                    // The add button opens the form in add mode, so any earlier draft is kept.
                    isFirstClick = false;
                    option = "add";
                    is_edit = false;
                    createAddressWindow();
                    address_title.setText("添加收货地址");
                }
                break;
            case R.id.closeAddressBtn:
                // This wipes the edit form. The dismiss listener also wipes it when is_edit is
                // set.
                if (is_edit) {
                    //给地址添加初始值和pid
                    userName.setText("");
                    userPhone.setText("");
                    userAddress.setText("");
                    switchBtn.setChecked(false);
                    provinces.setText("点击选择");
                    provinces.setTextColor(getResources().getColor(R.color.theme_textColor));
                    int_default = 0;
                    pId = null;
                }
                address_popupWindow.dismiss();
                break;
            case R.id.saveBtn:
                // Taps are ignored while a save is in flight or the picker is open.
                if (isProFirstClick) {
                    addressAct();
                }
                break;
            case R.id.checkProvince:
                // The picker opens only once the region data has arrived.
                if (isProFirstClick && beans != null) {
                    isProFirstClick = false;
                    // A white form background and the overlay view show while the picker is open,
                    // and the picker's dismiss listener reverts both.
                    address_popupView_parent.setBackgroundResource(R.color.white);
                    mark.setVisibility(View.VISIBLE);
                    // The keyboard is hidden so it does not cover the picker, which opens from the
                    // bottom.
                    InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (manager != null)
                        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    createProvinceWindow(v);
                }
                break;
        }
    }
}
