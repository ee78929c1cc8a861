package com.Melrario;

import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import com.Melrario.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void splashInflatesItsScreen() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        ImageView image = activity.findViewById(R.id.splash_screen_image_view);
        assertNotNull(image.getDrawable());
    }
}
