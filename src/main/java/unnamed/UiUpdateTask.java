/*
 * Main-thread UI work whose kind decides the job. Kind 0 adds or removes the "thinking" bubble.
 * The row is kept in activity.floatingRow and its blinking-dot animator in activity.animator, and
 * the two are created together and torn down together. Kind 1 recolours the indicator's
 * background. Any other kind scrolls the chat to the end, either unconditionally or only when it
 * is already close to the end. All of this touches views, so the task is meant to run on the UI
 * thread.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

/**
 * Main-thread UI change chosen by kind: 0 toggles the thinking bubble, 1 sets the indicator
 * colour, and any other value scrolls to the end.
 */
public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * Kind 0 reads it as show or hide, kind 1 as green or grey, and other kinds as whether to
     * scroll even when far from the end.
     */
    public final boolean enabled;

    public UiUpdateTask(MainActivity mainActivity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        boolean enabled = this.enabled;
        switch (this.kind) {
            case 0:
                // Show or remove the "thinking" bubble with three blinking dots
                if (enabled && mainActivity.floatingRow == null) {
                    // The bubble is built from the activity's own row, card background and text
                    // helpers, so it matches the other chat rows.
                    LinearLayout row = mainActivity.createRow();
                    row.setPadding(mainActivity.dp(16), mainActivity.dp(11), mainActivity.dp(16), mainActivity.dp(11));
                    row.setBackground(mainActivity.makeCardBackground());
                    row.addView(mainActivity.createTextView("생각 중", 13.0f, mainActivity.secondaryTextColor, mainActivity.regularFont));
                    TextView[] dots = new TextView[3];
                    for (int dot = 0; dot < 3; dot++) {
                        // The dots use the border colour so they look faint even at full alpha;
                        // DotsAnimationListener only changes their alpha.
                        TextView dotView = mainActivity.createTextView("●", 9.0f, mainActivity.borderColor, mainActivity.regularFont);
                        dots[dot] = dotView;
                        dotView.setPadding(mainActivity.dp(3), 0, 0, 0);
                        row.addView(dots[dot]);
                    }
                    // The value runs 0→3 over 1200 ms, so each dot is lit for about 400 ms.
                    mainActivity.animator = ValueAnimator.ofFloat(0.0f, 3.0f);
                    mainActivity.animator.setDuration(1200L);
                    // The animation repeats until the hide branch cancels it.
                    mainActivity.animator.setRepeatCount(ValueAnimator.INFINITE);
                    mainActivity.animator.addUpdateListener(new DotsAnimationListener(dots));
                    mainActivity.animator.start();
                    // The wrapper lets the row keep its own width.
                    LinearLayout wrapper = new LinearLayout(mainActivity);
                    wrapper.addView(row);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = mainActivity.dp(8);
                    // The wrapper is what is stored and added, so the hide branch removes the
                    // whole wrapper. A non-null field also stops a second bubble from being added.
                    mainActivity.floatingRow = wrapper;
                    mainActivity.chatList.addView(wrapper, layoutParams);
                    // False asks for a scroll only when the chat is already near its end, as in
                    // the default case here.
                    mainActivity.scrollToBottom(false);
                    return;
                } else if (enabled) {
                    // Already shown.
                    return;
                } else if (mainActivity.floatingRow != null) {
                    // The animator is cancelled before the row is removed, so the dot updates stop
                    // along with the bubble.
                    ValueAnimator valueAnimator = mainActivity.animator;
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                    }
                    mainActivity.chatList.removeView(mainActivity.floatingRow);
                    mainActivity.floatingRow = null;
                    return;
                } else {
                    return;
                }
            // Green (0xFF4CC46A) for true and grey (0xFFB9B9B0) for false. The cast requires the
            // indicator's background to be a GradientDrawable.
            case 1:
                ((GradientDrawable) mainActivity.indicator.getBackground()).setColor(enabled ? 0xFF4CC46A : 0xFFB9B9B0);
                return;
            default:
                // Scroll to the end when forced or when already close to it
                View content = mainActivity.chatScroll.getChildAt(0);
                if (content != null) {
                    boolean nearBottom = true;
                    // For example, with a height of 1000, a content height of 2000 and dp(200)
                    // equal to 600, the limit is 1400. A scrollY of 500 gives 1500, which counts
                    // as near; a scrollY of 300 gives 1300, which does not.
                    if (mainActivity.chatScroll.getHeight() + mainActivity.chatScroll.getScrollY() < content.getHeight() - mainActivity.dp(200)) {
                        nearBottom = false;
                    }
                    // When enabled is false and the chat is far from the end, the position is left
                    // alone so the user is not pulled away.
                    if (!enabled) {
                        if (!nearBottom) {
                            return;
                        }
                    }
                    // The content height is at least the largest scroll offset; the scroll view
                    // clamps the target, so this lands at the very end.
                    mainActivity.chatScroll.smoothScrollTo(0, content.getHeight());
                    return;
                }
                return;
        }
    }
}
