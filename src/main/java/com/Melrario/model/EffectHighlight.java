/*
 * Draws a POI icon with a blurred glow in DRAW_COLOR around it, then lightens the whole result.
 * The constructor prepares the blur and tint paints once. apply enlarges the canvas, stamps the
 * blurred alpha mask, draws the icon on top and passes the bitmap to increaseBrightness.
 */
package com.Melrario.model;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

/**
 * Blur effect intended to highlight POI icon
 */
class EffectHighlight extends PoiDrawableEffect {

    public static final int DRAW_COLOR = 0xFF00AAFF;
    public static final int BLUR_WIDTH = 16;

    private static final int weight = Integer.MAX_VALUE - 2;

    private Paint mPaint, mGlowColorPaint, mBlurPaint;
    private float blurPx = -1;


    /**
     * Public constructor
     */
    public EffectHighlight() {
        super();
        setWeight(weight);

        blurPx = BLUR_WIDTH;
        mPaint = new Paint();
        mBlurPaint = new Paint();
        mBlurPaint.setMaskFilter(new android.graphics.BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL));

        mGlowColorPaint = new Paint();
        mGlowColorPaint.setColor(DRAW_COLOR);
    }

    public void increaseBrightness(Bitmap src) {
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // An identity matrix plus 7 in the offset column: each red, green and blue value rises by
        // 7 on the 0–255 scale and is clamped, and alpha stays the same, so 250 becomes 255.
        cm.set(new float[] {
                1, 0, 0, 0, 7,
                0, 1, 0, 0, 7,
                0, 0, 1, 0, 7,
                0, 0, 0, 1, 0 });
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        Matrix matrix = new Matrix();
        Canvas canvas = new Canvas(src);
        // The bitmap is drawn onto itself through the filter, so src changes in place and must be
        // mutable.
        canvas.drawBitmap(src, matrix, paint);
    }

    @Override
    public Bitmap apply(Bitmap image) {
        // The canvas grows by blurPx on every side so the glow is not cut off: a 48x48 icon with
        // blurPx 16 gives an 80x80 result with the icon at (16, 16).
        final int addWidth = (int) (blurPx * 2);
        final int addHeight = (int) (blurPx * 2);
        final int h = image.getHeight() + addWidth;
        final int w = image.getWidth() + addHeight;

        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        int[] xy = new int[2];
        // xy receives the offset of the blurred mask relative to the image, and the glow is drawn
        // at that offset from the image position.
        android.graphics.Bitmap mask = image.extractAlpha(mBlurPaint, xy);

        canvas.drawBitmap(mask, xy[0] + blurPx, xy[1] + blurPx, mGlowColorPaint);
        mask.recycle();

        // The icon is drawn over the glow, offset by blurPx from the origin.
        canvas.drawBitmap(image, blurPx, blurPx, mPaint);

        increaseBrightness(dest);

        BitmapDrawable ret = new BitmapDrawable(this.resources, dest);
        ret.setBounds(0, 0, dest.getWidth(), dest.getHeight());

        return dest;
    }

}
