/*
 * Checks that Glide, as the app sets it up under Robolectric, decodes a JPEG into an ARGB_8888
 * bitmap. The test writes a small JPEG to the app's cache and has Glide load it as a bitmap into a
 * target that only records the result. It then runs the app until that bitmap arrives and checks
 * its pixel config.
 */
package com.velvino.mskdjoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleMakesGlideDecodeArgb8888() throws Exception {
        AppDriver driver = new AppDriver();
        File jpeg = new File(driver.app.getCacheDir(), "cover.jpg");
        // ImageIO writes real JPEG bytes, so Glide has to run an actual decode of the 8x8 image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The anonymous target can only capture effectively final locals, so the callback writes
        // into this one-element array.
        Bitmap[] decoded = new Bitmap[1];
        Glide.with(driver.app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // runUntil returns true once the condition holds, so the test fails if the callback never
        // fires.
        assertTrue(driver.runUntil(() -> decoded[0] != null));
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
