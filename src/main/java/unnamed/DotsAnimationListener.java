/*
 * Lights one of three dots on each animation frame, dimming the other two, which drives the
 * blinking "thinking" indicator.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.widget.TextView;

public final class DotsAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final TextView[] dots;

    public DotsAnimationListener(TextView[] dots) {
        this.dots = dots;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The value is truncated, so 0.0–0.99 lights dot 0, 1.0–1.99 lights dot 1, and so on. A
        // value of exactly 3.0 matches no dot, so all three are dimmed for that frame.
        int lit = (int) ((Float) valueAnimator.getAnimatedValue()).floatValue();
        for (int dot = 0; dot < 3; dot++) {
            this.dots[dot].setAlpha(lit == dot ? 1.0f : 0.25f);
        }
    }
}
