/*
 * Supplies the lighten_frame_2 drawable to EffectHighlightFrameAbstract's compositing and sets
 * weight 1099, replacing the weight the parent constructor set.
 */
package com.Melrario.model;

import android.graphics.drawable.Drawable;

import com.Melrario.R;

public class EffectHighlightFrame extends EffectHighlightFrameAbstract {

    public static final int WEIGHT = 1099;

    public EffectHighlightFrame () {
        super();
        setWeight(WEIGHT);
    }

    @Override
    protected Drawable getFrameImage() {
        return resources.getDrawable(R.drawable.lighten_frame_2);
    }

}
