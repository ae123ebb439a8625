package unnamed;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final Matrix matrix;
    public final float[] baseScale;
    public final ImageView imageView;

    public ZoomScaleListener(Matrix matrix, float[] baseScale, ImageView imageView) {
        this.matrix = matrix;
        this.baseScale = baseScale;
        this.imageView = imageView;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // MSCALE_X is taken as the uniform scale that all the scaling here keeps.
        float[] values = new float[9];
        this.matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        // Clamp the zoom between the fitted scale and six times it
        float scaleFactor = Math.max(this.baseScale[0], Math.min(this.baseScale[0] * 6.0f, scaleX * scaleGestureDetector.getScaleFactor())) / scaleX;
        // Scaling about the focus point keeps the spot under the fingers still.
        this.matrix.postScale(scaleFactor, scaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
        this.imageView.setImageMatrix(this.matrix);
        // Returning true makes the next factor relative to this event.
        return true;
    }
}
