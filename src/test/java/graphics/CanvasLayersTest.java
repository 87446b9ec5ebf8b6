/*
 * Checks with Robolectric's native graphics that CanvasLayers.saveLayer returns a count that
 * restoreToCount unwinds to the base level 1, and that black drawn in the layer blends at its
 * alpha only inside the 2×2 bounds.
 */
package graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasLayersTest {

    @Test
    public void layerAtHalfLevelBlendsWithinItsBoundsOnRestore() {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int count = CanvasLayers.saveLayer(canvas, 0, 0, 2, 2, 128);
        canvas.drawColor(Color.BLACK);
        canvas.restoreToCount(count);
        assertEquals(1, canvas.getSaveCount());
        // Alpha 128 of 255 lets white show through black: 255 × (255 − 128) / 255 = 127, with one
        // step of rounding allowed.
        assertEquals(127, Color.red(bitmap.getPixel(1, 1)), 1);
        assertEquals(Color.WHITE, bitmap.getPixel(2, 1));
    }
}
