/*
 * Checks that a GPUImageView renders a two-pixel bitmap through a contrast filter and hands back a
 * filtered image while the source keeps its pixels.
 */
package com.cyveren.yummydiary.gpuimage;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterTest {

    /**
     * The photo filter screen's view shows and returns the picture through its filter: contrast
     * 1.5 spreads the channels from the middle grey, c' = (c - 127.5) * 1.5 + 127.5.
     */
    @Test
    public void contrastChangesPixels() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.rgb(100, 100, 100));
        source.setPixel(1, 0, Color.rgb(200, 50, 250));
        GPUImageView view = new GPUImageView(RuntimeEnvironment.getApplication());
        view.setImage(source);
        view.setFilter(new GPUImageContrastFilter(1.5f));
        view.requestRender();
        Bitmap result = view.getImage().getBitmap();
        // 100 gives (100 - 127.5) * 1.5 + 127.5 = 86.25, stored as 86.
        assertEquals(Color.rgb(86, 86, 86), result.getPixel(0, 0));
        // 200 gives 236.25, stored as 236, and 50 gives 11.25, stored as 11; 250 gives 311.25,
        // which is clamped to 255.
        assertEquals(Color.rgb(236, 11, 255), result.getPixel(1, 0));
        // The source pixel is unchanged, so the filtered result lives in a separate bitmap.
        assertEquals(Color.rgb(100, 100, 100), source.getPixel(0, 0));
    }
}
