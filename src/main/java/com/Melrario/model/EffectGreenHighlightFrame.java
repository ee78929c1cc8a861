/*
 * Supplies the green frame drawable to EffectHighlightFrameAbstract's compositing and sets weight
 * 4000, replacing the weight the parent constructor set.
 */
package com.Melrario.model;

import android.graphics.drawable.Drawable;

import com.Melrario.R;

public class EffectGreenHighlightFrame extends EffectHighlightFrameAbstract {

    public static final int WEIGHT = 4000;

    public EffectGreenHighlightFrame () {
        super();
        setWeight(WEIGHT);
    }

    @Override
    protected Drawable getFrameImage() {
        return resources.getDrawable(R.drawable.ic_highlight_frame_green);
    }

}
