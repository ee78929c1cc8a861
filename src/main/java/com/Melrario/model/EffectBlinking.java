/*
 * Makes an effect alternate between the first image it saw and the EffectTranslucent output on
 * each apply. A repeating queued call to update asks for redraws, so the alternation shows on
 * screen.
 */
package com.Melrario.model;

import android.graphics.Bitmap;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

class EffectBlinking extends EffectTranslucent {

    public static final int ALPHA_NORMAL = 0xff;

    private static final String udpate = "update";
    private static final int updateDuration = 500;

    private Bitmap sourceImage;
    private int alpha;
    private QCall updater;

    public EffectBlinking() {
        super();
    }

    @Override
    public void reset() {
        super.reset();

        synchronized (this) {
            if (updater != null) {
                updater.setDisabled();
            }
            updater = null;

            sourceImage = null;
            alpha = 0;
        }
    }

    @Override
    public Bitmap apply(Bitmap image) {
        synchronized (this) {
            if (updater == null) {
                updater = Util.repeated(Util.QCall(this, udpate).delay(updateDuration)).queue(updateDuration);
            }

            if (sourceImage == null) {
                sourceImage = image;
            }
        }

        Bitmap bitmap;

        // alpha only marks the phase. Starting from 0 after reset, the first call returns
        // sourceImage and sets 255, the next returns the translucent image and sets 127 (255/2),
        // and then the cycle repeats.
        if (this.alpha == ALPHA_NORMAL) {
            bitmap = super.apply(image);
            this.alpha = ALPHA_NORMAL / 2;

        } else {
            this.alpha = ALPHA_NORMAL;
            bitmap = sourceImage;
        }

        return bitmap;
    }

    /**
     * The alias must equal the name passed to Util.QCall in apply.
     */
    @Async(alias = udpate)
    void update() {
        requestRedraw();
    }

    @Override
    public void deinitialize() {
        if (updater != null) {
            updater.setDisabled();
            updater = null;
        }
    }

}
