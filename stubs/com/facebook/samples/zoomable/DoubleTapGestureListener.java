// Replacement for Fresco's zoomable sample (sample code, not served): a small zoomable DraweeView. See README.md.
package com.facebook.samples.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap zooms in to the maximum around the tap, or back out when already zoomed.
 */
public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ZoomableDraweeView draweeView;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) {
        this.draweeView = draweeView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        ZoomableController controller = draweeView.getZoomableController();
        if (controller.getScaleFactor() > 1f) {
            controller.reset();
        } else {
            controller.zoomBy(controller.getMaxScaleFactor(), e.getX(), e.getY());
        }
        draweeView.invalidate();
        return true;
    }
}
