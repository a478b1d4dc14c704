/*
 * Defines the two app themes, each holding title bar gradient colors, calendar title gradient and
 * text colors, and button fill and stroke colors, all parsed from hex when the enum loads. The
 * array getters pack start and end pairs for use as gradient color lists. getThemeTaskButtons and
 * getThemeCalendarArrows choose drawable ids by comparing the display name.
 */
package com.zalratra.lanbetec.model;

import android.graphics.Color;

import com.zalratra.lanbetec.R;

/**
 * Enum which represents an app theme and its parameters.
 */
public enum Theme {

	/**
	 * Argument order: name, title bar start, title bar end, calendar title start, calendar title
	 * end, calendar title text, button fill, button stroke.
	 */
	MOVERS_AND_SHAKERS("Plan2Go", Color.parseColor("#635f54"), Color
			.parseColor("#48443b"), Color.parseColor("#ff8800"), Color
			.parseColor("#ff6600"), Color.parseColor("#ffffff"), Color
			.parseColor("#eb6c18"), Color.parseColor("#d25400")),

	PINK_RIBBON("Pink Ribbon", Color.parseColor("#cc5496"), Color
			.parseColor("#952f68"), Color.parseColor("#ffd7ed"), Color
			.parseColor("#ffbad9"), Color.parseColor("#782754"), Color
			.parseColor("#db4a9a"), Color.parseColor("#bf498a")),;

	// Attributes
	private String mDisplayName;

	private int mTitleBarColorStart;
	private int mTitleBarColorEnd;

	private int mCalendarTitleColorStart;
	private int mCalendarTitleColorEnd;
	private int mCalendarTitleColorText;

	private int mButtonsFillColor;
	private int mButtonsStrokeColor;
	/**
	 * Fixed at 4 for every theme; the constructor does not set it.
	 */
	private int mButtonsStrokeWidth = 4;

	private Theme(String name, int titleBarColorStart, int titleBarColorEnd,
			int calendarTitleColorStart, int calendarTitleColorEnd,
			int calendarTitleColorText, int buttonsFillColor,
			int buttonsStrokeColor) {
		this.mDisplayName = name;
		this.mTitleBarColorStart = titleBarColorStart;
		this.mTitleBarColorEnd = titleBarColorEnd;
		this.mCalendarTitleColorStart = calendarTitleColorStart;
		this.mCalendarTitleColorEnd = calendarTitleColorEnd;
		this.mCalendarTitleColorText = calendarTitleColorText;
		this.mButtonsFillColor = buttonsFillColor;
		this.mButtonsStrokeColor = buttonsStrokeColor;
	}

	public int[] getThemeTitleBarColor() {
		// A new array is built on each call, with the start color at index 0 and the end color at
		// index 1.
		int[] themeColor = { mTitleBarColorStart, mTitleBarColorEnd };
		return themeColor;
	}

	public int[] getThemeCalendarBarColor() {
		int[] themeColor = { mCalendarTitleColorStart, mCalendarTitleColorEnd };
		return themeColor;
	}

	public int getThemeCalendarTitleTextColor() {
		return mCalendarTitleColorText;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getThemeButtonsFillColor() {
		return mButtonsFillColor;
	}

	public int getThemeButtonsStrokeColor() {
		return mButtonsStrokeColor;
	}

	public int getThemeButtonsStrokeWidth() {
		return mButtonsStrokeWidth;
	}

	public int[] getThemeTaskButtons() {
		// Slots 0 to 2 hold the all, incomplete and complete buttons, and slots 3 to 5 their hover
		// forms in the same order.
		int[] taskButtons = new int[6];
		// Matched by display name, so renaming a theme's label changes this result; an unmatched
		// name leaves all six slots at 0.
		if (this.mDisplayName.equals("Pink Ribbon")) {
			taskButtons[0] = R.drawable.tasks_button_all_pink_ribbon;
			taskButtons[1] = R.drawable.tasks_button_incomplete_pink_ribbon;
			taskButtons[2] = R.drawable.tasks_button_complete_pink_ribbon;
			taskButtons[3] = R.drawable.tasks_button_all_pink_ribbon_hover;
			taskButtons[4] = R.drawable.tasks_button_incomplete_pink_ribbon_hover;
			taskButtons[5] = R.drawable.tasks_button_complete_pink_ribbon_hover;
		} else if (this.mDisplayName.equals("Plan2Go")) {
			taskButtons[0] = R.drawable.tasks_button_all;
			taskButtons[1] = R.drawable.tasks_button_incomplete;
			taskButtons[2] = R.drawable.tasks_button_complete;
			taskButtons[3] = R.drawable.tasks_button_all_hover;
			taskButtons[4] = R.drawable.tasks_button_incomplete_hover;
			taskButtons[5] = R.drawable.tasks_button_complete_hover;
		}

		return taskButtons;
	}

	public int[] getThemeCalendarArrows() {
		// Index 0 is the left arrow and index 1 the right; an unmatched name leaves both at 0.
		int[] arrows = new int[2];
		if (this.mDisplayName.equals("Pink Ribbon")) {
			arrows[0] = R.drawable.arrow_left_pink;
			arrows[1] = R.drawable.arrow_right_pink;
		} else if (this.mDisplayName.equals("Plan2Go")) {
			arrows[0] = R.drawable.arrow_left;
			arrows[1] = R.drawable.arrow_right;
		}

		return arrows;
	}

	public static String getThemeChangedFlag() {
		return "THEME_CHANGED";
	}

}
