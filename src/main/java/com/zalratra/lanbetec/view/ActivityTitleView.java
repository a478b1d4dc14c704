/*
 * A horizontally centred title bar: a LinearLayout holding one bold white TextView on a
 * top-to-bottom gradient whose colours come from the default theme in SettingsManager. Both
 * constructors end in init, which creates the theme-change receiver, paints the background and
 * adds the text view. While the view is attached to a window, the receiver listens for the
 * broadcast named by Theme.getThemeChangedFlag() and repaints the gradient when it arrives.
 */
package com.zalratra.lanbetec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.lanbetec.R;
import com.zalratra.lanbetec.model.Theme;
import com.zalratra.lanbetec.settings.SettingsManager;

public class ActivityTitleView extends LinearLayout {

    private TextView mTitleView;
    /**
     * Created once in init, then registered on attach and unregistered on detach;
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * these two calls must stay paired.
     */
    private ThemeChangedReceiever mThemeChangedReceiver;
    private Context context;
    public ActivityTitleView(Context context) {
        super(context);
        this.context = context;
        init(context, null);
    }

    public ActivityTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        String title = null;

        if (attrs != null) {
            // Grab the title attribute.
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.ActivityTitleView, 0, 0);
            // Index 0 is the first attribute of the ActivityTitleView styleable; when that
            // attribute is absent, getString returns null and the title starts empty.
            title = array.getString(0);
            array.recycle();
        }
        init(getContext(), title);
    }

    public void setTitle(final String title) {
        mTitleView.setText(title);
    }
    
    public void setThemeColor(){
		int colors[] = SettingsManager.getInstance(context).getDefaultTheme().getThemeTitleBarColor();		
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		setBackgroundDrawable(gradientBG);
	}
	
	/**
	 * The theme-changed receiver is registered while the title bar is in a window.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter(Theme.getThemeChangedFlag());
		context.registerReceiver(mThemeChangedReceiver, filter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		context.unregisterReceiver(mThemeChangedReceiver);
	}
    private void init(Context context, String title) {
        setGravity(Gravity.CENTER_HORIZONTAL);
        mThemeChangedReceiver = new ThemeChangedReceiever();
        setThemeColor();
        mTitleView = new TextView(getContext());
        mTitleView.setText(title);
        mTitleView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to whole pixels: at density 1.5 this gives 7 px, and at 2.0 it gives 10
        // px.
        final int paddingPx = (int) (5 * scale);
        mTitleView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        addView(mTitleView);
    }
	private class ThemeChangedReceiever extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler runs on the main thread, so the background
			// can be changed here directly.
			setThemeColor();
		}
		
	}
}
