/*
 * Gallery with step-by-one navigation: the increment and decrement methods move the selection to
 * the neighbouring item with animation.
 */
package com.Melrario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class InfoGallery extends Gallery {

    public InfoGallery(Context context) {
        super(context);
    }

    public InfoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void incrementSelectedPositionOfGallery(){
        int pos = this.getSelectedItemPosition() + 1;

        // At the first or last item the call does nothing, so the selection never wraps around.
        if (pos < this.getCount()) {
            this.setSelection(pos, true);
        }
    }

    public void decrementSelectedPositionOfGallery(){
        int pos = this.getSelectedItemPosition() - 1;

        if (pos >= 0) {
            this.setSelection(pos, true);
        }
    }
}
