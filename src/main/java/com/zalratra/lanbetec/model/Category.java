/*
 * Defines event categories, each holding a main color, speech-bubble fill and stroke colors, a
 * stroke width and a label.
 */
package com.zalratra.lanbetec.model;

import android.graphics.Color;

public enum Category {
	
	NONE(Color.BLACK,"#e5e5e5", "#000000","None"),
	RED(Color.RED,"#ffe5e5", "#ee0000","Red"),
	GREEN(Color.GREEN,"#e5ffe5", "#00bb00","Green"),
	BLUE(Color.BLUE,"#e5eeff", "#004ade","Blue"),
	YELLOW(Color.YELLOW,"#fffae5", "#ffcc00","Yellow"),
	/**
	 * Uses the String constructor, so its main color is parsed from hex instead of a Color
	 * constant.
	 */
	FACEBOOK("#6B238E","#f6edff", "#aa55ff","Facebook");

	// Attributes
	private int mStrokeWidth = 1;
	private int mColor;
	private int mBubbleFillColor;
	private int mBubbleStrokeColor;
	private String mDisplayName;
	
	private Category(int color, String fillColor, String strokeColor,String name) {
		this.mColor = color;
		// Parsed when the enum loads; a malformed hex string would throw IllegalArgumentException
		// from Color.parseColor during class initialization.
		this.mBubbleFillColor = Color.parseColor(fillColor);
		this.mBubbleStrokeColor = Color.parseColor(strokeColor);
		this.mDisplayName = name;
	}
	private Category(String color, String fillColor, String strokeColor,String name) {
		this.mColor = Color.parseColor(color);
		this.mBubbleFillColor = Color.parseColor(fillColor);
		this.mBubbleStrokeColor = Color.parseColor(strokeColor);
		this.mDisplayName = name;
	}
	
	public int getStrokeWidth() {
		return mStrokeWidth;
	}
	
	public int getColor() {
		return mColor;
	}

	public int getBubbleFillColor() {
		return mBubbleFillColor;
	}

	public int getBubbleStrokeColor() {
		return mBubbleStrokeColor;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

}
