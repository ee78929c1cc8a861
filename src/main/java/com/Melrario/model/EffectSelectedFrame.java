/*
 * Gives the frame-drawing base class the selected_frame drawable as its frame and sets this
 * effect's weight to 2000.
 */
package com.Melrario.model;

import android.graphics.drawable.Drawable;

import com.Melrario.R;

public class EffectSelectedFrame extends EffectHighlightFrameAbstract {

	private static final int weight = 20 * 100;

	public EffectSelectedFrame() {
		setWeight(weight);
	}

	@Override
	protected Drawable getFrameImage() {
		return resources.getDrawable(R.drawable.selected_frame);
	}

}
