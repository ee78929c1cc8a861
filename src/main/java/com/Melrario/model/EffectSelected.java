/*
 * Draws an apply icon over the top-right corner of a POI image, enlarging the canvas so the icon
 * sticks partly out beyond the image.
 */
package com.Melrario.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import com.Melrario.R;

public class EffectSelected extends PoiDrawableEffect {

	public static final int WEIGHT = 1100;
	
	public EffectSelected() {
		setWeight(WEIGHT);
	}
	
	public int getEffectGroup() {
		return 1000;
	};
	
	@Override
	public Bitmap apply(Bitmap image) {
		Drawable okIcon = resources.getDrawable(R.drawable.icon_apply);
		Bitmap okIconBmp = ((BitmapDrawable) okIcon).getBitmap();
		// Margins are a fifth of the icon width and a third of its height, rounded up: a 50x30
		// icon gives 10 and 10, so a 100x80 image becomes 110x90, drawn at (0,10)-(100,90), with
		// the icon at (60,0)-(110,30).
		int left = (int) FloatMath.ceil(okIconBmp.getWidth()/5.0F);
		int top = (int) FloatMath.ceil(okIconBmp.getHeight()/3.0F);
		Bitmap result = Bitmap.createBitmap(image.getWidth()+left, image.getHeight()+top, Bitmap.Config.ARGB_8888);
		okIcon.setBounds(result.getWidth() - okIconBmp.getWidth(), 0, result.getWidth() , okIconBmp.getHeight());
		Canvas c = new Canvas(result);
		Rect bounds = new Rect(0, top, result.getWidth()-left, result.getHeight());
		c.drawBitmap(image, null, bounds, null);
		okIcon.draw(c);
		return result;
	}

}
