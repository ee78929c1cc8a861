/*
 * Base for bitmap effects on POI images: subclasses implement apply and set their weight, and may
 * override the group, reset and deinitialize hooks. requestRedraw queues the attached redraw
 * callback, if any.
 */
package com.Melrario.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.Melrario.activity.App;

import org.raldarix.ticker.core.QCall;

public abstract class PoiDrawableEffect {
	
	public static final int EFFECT_GROUP_NONE = -1;
	
	/**
	 * Shared by all effects; it is taken from the App when the first effect is constructed.
	 */
	protected static Resources resources;
	
	private QCall requestRedraw;
	
	private int weight;
	
	public PoiDrawableEffect() {
		if (resources == null) {
			resources = App.getInstance().getResources();
		}
	}
	
	public void reset() { /* empty */}
	
	public abstract Bitmap apply(Bitmap image);
	
	protected void requestRedraw() {
		if (requestRedraw != null) {
			requestRedraw.queue();
		}
	}
	
	public int getEffectGroup() {
		return EFFECT_GROUP_NONE;
	}
	
	public void deinitialize() { /* empty */}
	
	public void setRedrawCallback(QCall callback) {
		requestRedraw = callback;
	}
	
	public QCall getRedrawCallback() {
		return requestRedraw;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public void setWeight(int w) {
		weight = w;
	}
}
