// Replacement for Fresco's zoomable sample (sample code, not served): a small zoomable DraweeView. See README.md.
package com.facebook.samples.zoomable;

import android.graphics.Matrix;

/**
 * Holds the view's zoom: a scale between 1 and the maximum factor around a focus point, and a
 * translation.
 */
public final class ZoomableController {
    private final Matrix transform = new Matrix();
    private float maxScaleFactor = 2f;
    private boolean enabled;

    public void setMaxScaleFactor(float maxScaleFactor) {
        this.maxScaleFactor = maxScaleFactor;
    }

    public float getMaxScaleFactor() {
        return maxScaleFactor;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            reset();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getScaleFactor() {
        float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public Matrix getTransform() {
        return transform;
    }

    public void reset() {
        transform.reset();
    }

    /**
     * Multiplies the scale by factor around (focusX, focusY), kept between 1 and the maximum.
     */
    public void zoomBy(float factor, float focusX, float focusY) {
        if (!enabled) {
            return;
        }
        float current = getScaleFactor();
        float target = Math.max(1f, Math.min(maxScaleFactor, current * factor));
        transform.postScale(target / current, target / current, focusX, focusY);
    }

    public void translateBy(float dx, float dy) {
        if (enabled && getScaleFactor() > 1f) {
            transform.postTranslate(dx, dy);
        }
    }
}
