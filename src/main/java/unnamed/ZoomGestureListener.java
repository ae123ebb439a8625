package unnamed;

import android.app.Dialog;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 이미지 전체보기 전용 제스처 핸들러.
 * - 더블탭: 초기 배율로 리셋 또는 고정 배율(2.5배)로 확대
 * - 스크롤: 이미지 이동
 * - 단일 탭: 다이얼로그 닫기
 */
public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final Matrix matrix;
    public final ImageView imageView;
    public final float[] initialValues;
    public final Dialog dialog;

    public ZoomGestureListener(Matrix matrix, ImageView imageView, float[] initialValues, Dialog dialog) {
        this.matrix = matrix;
        this.imageView = imageView;
        this.initialValues = initialValues;
        this.dialog = dialog;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // 이미 확대(초기 배율 대비 10% 초과) 상태면 초기 배율로 리셋,
        // 아니면 탭 위치를 기준으로 2.5배 확대
        float[] values = new float[9];
        matrix.getValues(values);
        // Counts as zoomed only above 10% over the initial X scale; with an initial scale of 0.5
        // the cut-off is 0.55.
        if (values[Matrix.MSCALE_X] > initialValues[0] * 1.1f) {
            // setScale replaces the whole matrix, so any pan is cleared as well and the
            // translation goes back to zero.
            matrix.setScale(initialValues[0], initialValues[0]);
        } else {
            float targetScale = 2.5f;
            // Scaling about the tap point keeps the tapped pixel under the finger. From 1.0 this
            // gives 2.5, above the 1.1 cut-off, so the next double tap resets.
            matrix.postScale(targetScale, targetScale, e.getX(), e.getY());
        }
        imageView.setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are the previous position minus the current one, so they are negated to
        // make the image follow the finger.
        matrix.postTranslate(-distanceX, -distanceY);
        imageView.setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // This fires only once the double-tap window has passed, so a double tap never closes the
        // dialog.
        dialog.dismiss();
        return true;
    }
}
