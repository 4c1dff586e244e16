/*
 * STAND-IN for pl.polidea.view.ZoomView (a pinch-zoom container library), which can't be had
 * here. Not the real thing: a plain FrameLayout that holds its child; no zooming.
 */
package pl.polidea.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A container for one zoomable child. The stand-in only keeps the maximum zoom it is given.
 */
public class ZoomView extends FrameLayout {

    private float maxZoom = 2.0f;

    public ZoomView(Context context) {
        super(context);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }
}
