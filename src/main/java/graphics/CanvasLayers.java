/*
 * Saves an offscreen canvas layer at the given alpha and returns the save count.
 */
package graphics;

import android.graphics.Canvas;

public class CanvasLayers {

    public static int saveLayer(Canvas c, float left, float top, float right, float bottom, int level) {
        return c.saveLayerAlpha(left, top, right, bottom, level);
    }

}
