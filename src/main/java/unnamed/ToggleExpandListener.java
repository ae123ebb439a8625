/*
 * Tap handler that switches a text view between two states and relabels a companion view to match.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

public final class ToggleExpandListener implements View.OnClickListener {

    public final int mode;
    public final TextView target;
    public final TextView label;

    public ToggleExpandListener(TextView target, TextView label, int mode) {
        this.mode = mode;
        this.target = target;
        this.label = label;
    }

    private static final int COLLAPSE_LINES = 0;

    @Override
    public final void onClick(View view) {
        TextView body = this.target;
        TextView arrow = this.label;
        switch (this.mode) {
            case COLLAPSE_LINES: {
                // Mode 0 treats exactly 14 max lines as collapsed, and a tap lifts the limit to
                // Integer.MAX_VALUE. Any other starting limit counts as expanded and collapses to
                // 14.
                boolean collapsed = body.getMaxLines() == 14;
                body.setMaxLines(collapsed ? Integer.MAX_VALUE : 14);
                arrow.setText(collapsed ? "접기 ▴" : "펼치기 ▾");
                break;
            }
            default: {
                // Both INVISIBLE and GONE count as hidden, so a tap on a hidden body shows it and
                // sets the down arrow; MessageCardTask uses this mode.
                boolean hidden = body.getVisibility() != View.VISIBLE;
                body.setVisibility(hidden ? View.VISIBLE : View.GONE);
                arrow.setText(hidden ? "⌄" : "›");
                break;
            }
        }
    }
}
