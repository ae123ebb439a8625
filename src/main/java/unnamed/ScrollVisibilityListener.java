/*
 * Shows the scroll-down button only when the chat is scrolled away from its end. On each scroll
 * change it measures how far the visible bottom is from the content's bottom and hides the button
 * within a 40 dp margin.
 */
package unnamed;

import android.view.View;

import com.galtalor.kit.MainActivity;

public final class ScrollVisibilityListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public ScrollVisibilityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity mainActivity = this.activity;
        // An empty scroll view has no child, so nearBottom stays true and the button is hidden.
        View content = mainActivity.chatScroll.getChildAt(0);
        // Hide the button when the list is scrolled near its end
        boolean nearBottom = true;
        if (content != null) {
            // For example, with a height of 1000, a content height of 2560 and dp(40) equal to
            // 120, the limit is 2440. A scrollY of 1500 gives 2500, which counts as near and hides
            // the button. A scrollY of 1400 gives 2400, which shows it.
            if (mainActivity.chatScroll.getHeight() + scrollY < content.getHeight() - mainActivity.dp(40)) {
                nearBottom = false;
            }
        }
        mainActivity.scrollDownButton.setVisibility(nearBottom ? View.GONE : View.VISIBLE);
    }
}
