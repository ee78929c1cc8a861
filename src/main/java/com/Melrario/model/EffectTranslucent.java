package com.Melrario.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the icon half transparent. The result is a new bitmap of the same size; the input is left
 * as it is.
 */
class EffectTranslucent extends PoiDrawableEffect {

    public static final int ALPHA_TRANSLUCENT = 0x80;

    private Paint mPaint;

    public EffectTranslucent() {
        super();
        mPaint = new Paint();
        mPaint.setAlpha(ALPHA_TRANSLUCENT);
    }

    @Override
    public Bitmap apply(Bitmap image) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, mPaint);
        return result;
    }
}
