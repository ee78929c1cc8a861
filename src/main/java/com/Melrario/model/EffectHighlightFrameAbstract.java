/*
 * Centers a POI icon inside a frame image supplied by a subclass and draws the frame over it,
 * producing a bitmap the size of the frame. getEffectGroup returns the same group for every
 * subclass that does not override it.
 */
package com.Melrario.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

abstract public class EffectHighlightFrameAbstract extends PoiDrawableEffect {

    public static final int EFFECT_GROUP = 1000;
    private static final int weight = Integer.MAX_VALUE - 2;


    /**
     * Public constructor
     */
    public EffectHighlightFrameAbstract() {
        super();
        setWeight(weight);
    }

    @Override
    public int getEffectGroup() {
        return EFFECT_GROUP;
    }

    @Override
    public Bitmap apply(Bitmap image) {
        Drawable frame = getFrameImage();
        // getFrameImage must return a BitmapDrawable, otherwise this cast throws
        // ClassCastException.
        Bitmap frameSrc = ((BitmapDrawable) frame).getBitmap();

        frame.setBounds(0, 0, frameSrc.getWidth(), frameSrc.getHeight());
        Bitmap result = Bitmap.createBitmap(frame.getBounds().width(), frame.getBounds().height(), Bitmap.Config.ARGB_8888);

        // Halving the size difference centers the icon: a 100 px frame and a 60 px icon give an
        // offset of 20. A larger icon gets a negative offset and is clipped at the edges.
        int left = (frameSrc.getWidth() - image.getWidth()) / 2;
        int top = (frameSrc.getHeight() - image.getHeight()) / 2;

        Canvas c = new Canvas(result);
        c.drawBitmap(image, left, top, null);
        frame.draw(c);

        BitmapDrawable ret = new BitmapDrawable(this.resources, result);
        ret.setBounds(0, 0, result.getWidth(), result.getHeight());
        ret.setGravity(Gravity.CENTER);

        return result;
    }

    protected abstract Drawable getFrameImage();
}
