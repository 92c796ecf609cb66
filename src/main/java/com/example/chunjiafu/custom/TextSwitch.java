/*
 * Rotates a list of strings through a TextSwitcher: each timer tick sends message 1 to a
 * main-looper Handler, which advances the index with wraparound and sets that text with the loaded
 * in and out animations. The timer thread never touches the view; MyTask only posts the message,
 * so the update runs on the UI thread. setData supplies the strings and setTextStillTime schedules
 * the ticks on the timer init made; detaching cancels it. Clicking the shown text reports the
 * current string.
 */
package com.example.chunjiafu.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TextSwitch 文字更换
 */

public class TextSwitch extends TextSwitcher implements ViewSwitcher.ViewFactory{
	
	private Context context;
	private ArrayList<String> texts;//数据
	private Timer timer;//计时器
	private int number = 0;
	private int delayTime = 1000;
	/**
	 * Starts at -1 so the first tick's next() yields 0 and the first text shown is entry 0.
	 */
	private int index = -1;

	private AnimationSet InAnimationSet;
	private AnimationSet OutAnimationSet;
	private TextView txt;
	private onTextClick listener;

	/**
	 * Bound to the main looper so setText runs on the UI thread while ticks come from the Timer's
	 * own thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				index = next();
				updateText();
			}
		}
	};
	
	public TextSwitch(Context context) {
		super(context);
		this.context=context;
		init(context);
	}
	public TextSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context=context;
		init(context);
    }
	
	/**
	 * 设置需要文字
	 * @param strings
	 */
	public void setData(ArrayList<String> strings){
		this.texts=strings;
	}
	public void init(Context context) {
		
		if (timer == null) {
			timer = new Timer();
		}
		// The switcher calls makeView for the two TextViews it alternates between, so txt ends up
		// holding the second.
		this.setFactory(this);
		this.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_animation));
		this.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_animation));
	}

	public void setTextStillTime(long time) {
		if (timer == null) {
			timer = new Timer();
		} else {
			// First tick after 1 ms, then every time ms at a fixed rate; with 3000 the text
			// changes about every three seconds.
			timer.scheduleAtFixedRate(new MyTask(), 1, time);
		}
	}

	/**
	 * A removed view or a finished screen ends its timer thread here, so the thread no longer
	 * holds the view and its context.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			// A cancelled Timer rejects new tasks, so the null lets setTextStillTime create a new
			// one.
			timer = null;
		}
	}

	/**
	 * 下一个下标，到末尾后回到开头
	 */
	private int next() {
		int nextIndex=index+1;
		// Example: with three strings, index 2 gives 3, which wraps to 0.
		if(nextIndex>texts.size()-1){
			nextIndex=nextIndex-texts.size();
		}
		return nextIndex;
	}

	private void updateText() {
		this.setText( texts.get(index));
	}

	@Override
	public View makeView() {
		txt = new TextView(context);
		txt.setTextColor(Color.BLACK);
		txt.setTextSize(14);
		txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener!=null){
					// index is the entry most recently set, so this reports the text on screen.
					listener.onClick(texts.get(index));
				}
			}
		});
		return txt;
	}

	public void setOnTextClick(onTextClick listener){
		this.listener=listener;
	}

	public interface onTextClick{
		void onClick(String text);
	}

	private class MyTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(1);
		}
	}
}
