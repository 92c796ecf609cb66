/*
 * Arranges option views into wrapped rows inside a vertical LinearLayout, each row a horizontal
 * LinearLayout filled left to right until the next option would pass the content width. Options
 * come either from strings, which are inflated into views, or from view and TextView lists the
 * caller supplies; both paths post one pass that measures the width, builds any missing views,
 * splits them into rows and adds them. Click and long-click handlers store the selected position,
 * then hand the option's TextView to the registered callbacks, looked up in textViewList by the
 * same position as optionViewList.
 */
package com.example.chunjiafu.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;

/***
 * 选项列表
 */

public class OptionListView extends LinearLayout {
    private static final String TAG = "OptionListView";
    /**
     * Not checked against any list size, so getSelectStr throws IndexOutOfBoundsException when it
     * lies outside optionStrList.
     */
    private int select=0;
    /**
     * Content width (view width minus horizontal padding) that limits each row; set by
     * caculationWidth.
     */
    private int Width;
    private Context context;
    private List<String> optionStrList;
    private List<TextView> textViewList;
    private List<View> optionViewList;
    private List<List<View>> rowList;//横排列表
    private boolean isSelect=true;
    private viewOnClickListener listener;
    private LongClickDel longClickDel;
    public Object setOnclick;


    public OptionListView(Context context) {
        this(context, null);
    }

    public OptionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(VERTICAL);

        optionStrList=new ArrayList<>();
        textViewList=new ArrayList<>();
        optionViewList=new ArrayList<>();
    }

    public void setOptionStrList(List<String> optionStrList) {
        // Clearing both lists makes caculationData inflate fresh views for the new strings,
        // because it builds nothing while optionViewList is non-empty.
        this.optionStrList = optionStrList;
        optionViewList.clear();
        textViewList.clear();
        creat();
    }

    public void setViewLists(List<View> viewLists, List<TextView> textViewLists){
        this.optionViewList=viewLists;
        this.textViewList=textViewLists;
        // A View that still has a parent cannot be added to another ViewGroup, so each caller view
        // is detached first.
        clearViewLists();
        creat();
    }

    /**
     * 开启选中背景
     */
    public void startSelect(){
        isSelect=true;
        updataView();
    }

    /**
     * 禁止选中背景
     */
    public void stopSelect(){
        isSelect=false;
        updataView();
    }

    public void seletePosition(int position){
        select=position;
        updataView();
    }

    public int getSelect() {
        return select;
    }

    public String getSelectStr() {
        return optionStrList.get(select);
    }

    private void updataView(){

    }


    private void creat(){
        if(optionStrList==null)return;
        // The pass runs later on the UI thread, when layout has usually given getWidth a value;
        // caculationWidth measures when it has not.
        post(new Runnable() {
            @Override
            public void run() {
                caculationWidth();
                caculationData();
                calculationRow();
                addViews();
            }
        });
    }

    private void clearViewLists(){
        for (View view:optionViewList){
            ViewGroup viewGroup= (ViewGroup) view.getParent();
            if(viewGroup!=null){
                viewGroup.removeView(view);
            }
        }
    }

    /**
     * 计算View宽度
     */
    private void caculationWidth(){
        Width=getWidth();
        if(Width==0){
            // Zero is an UNSPECIFIED MeasureSpec, so the measured width is what the view wants.
            // Example: width 1080 with 16 padding each side leaves Width 1048.
            measure(0,0);
            Width=getMeasuredWidth();
        }
        Width=Width-getPaddingLeft();
        Width=Width-getPaddingRight();
    }

    /**
     * 排列数据
     */
    private void caculationData(){
        if(optionViewList.size()!=0)return;
        for (String option:optionStrList){
            buildView(option);
        }
    }

    /**
     * 计算每一行的数据
     */
    private void calculationRow(){
        List<Integer> widthList=new ArrayList<>();
        for (View optionView:optionViewList){
           int width=optionView.getWidth();
           if(width==0){
               optionView.measure(0,0);
               width=optionView.getMeasuredWidth();
           }
           // An option wider than a row is counted as exactly Width, so it still fits alone on a
           // row.
           if(width>Width){
               width=Width;
           }
           widthList.add(width);
        }
        //将排列数据分行
        rowList=new ArrayList<>();
        int row_index=0;
        // Each pass opens a row at row_index and takes views while the running sum stays within
        // Width. Example: Width 300, widths 120, 150, 100 give row [0,1] (390 > 300 stops it),
        // then row [2]. Widths are clamped, so every row takes at least one view; an empty list
        // gives no rows.
        for(int i=0;i<widthList.size();i++){
            rowList.add(new ArrayList<View>());
            int sum_width=0;
            for (int j=row_index;j<optionViewList.size();j++){
                sum_width=sum_width+widthList.get(j);
                if(sum_width>Width){
                   break;
                }
                rowList.get(i).add(optionViewList.get(j));

                // Listeners get j, the option's index in optionViewList, not its place in the row.
                setOnclick(j,optionViewList.get(j));
                setOnLongClick(j,optionViewList.get(j));
            }

            row_index=row_index+rowList.get(i).size();
            if(row_index>=optionViewList.size()){
                break;
            }
        }
    }


    /**
     * 添加view
     */
    private void addViews(){
        // A run posted earlier may have put these views into rows already.
        clearViewLists();
        // Drops the old row containers before the new ones are added.
        removeAllViews();
        for(List<View> rowList:rowList){
            LinearLayout ll=new LinearLayout(context);
            for(View v:rowList){
                ll.addView(v);
            }
            addView(ll);
        }

        // Reapplies the stored selection after the rows are rebuilt.
        seletePosition(select);
    }

    /**
     * 创建view
     * @param name
     */
    private void buildView(String name){
        // With no parent given, the layout's root layout_ attributes are not turned into layout
        // params.
        View view= LayoutInflater.from(context).inflate(R.layout.tv_str,null,false);
        TextView tv=view.findViewById(R.id.tv);
        tv.setText(name);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.parseColor("#9D9D9D"));
        tv.setBackgroundResource(R.drawable.item_radius);

        // Both lists grow together, so one index names the same option in each.
        textViewList.add(tv);
        optionViewList.add(view);
    }

    private void setOnclick(final int position, final View view){
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                seletePosition(position);
                if(listener!=null){
                    listener.onClick(position, textViewList.get(position));
                }
            }
        });
    }

    private void setOnLongClick(final int position,final View view){
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                seletePosition(position);
                if(longClickDel!=null){
                    longClickDel.onClick(position, textViewList.get(position));
                }
                // Returning false leaves the long press unconsumed, so the framework may still
                // deliver a click afterwards.
                return false;
            }
        });
    }

    public void setListener(viewOnClickListener listener) {
        this.listener = listener;
    }

    public void setLongClickDel(LongClickDel listener){
        this.longClickDel=listener;
    }

    public interface viewOnClickListener{
        void onClick(int position, TextView tv);
    }

    public interface LongClickDel{
        void onClick(int position,TextView tv);
    }

}
