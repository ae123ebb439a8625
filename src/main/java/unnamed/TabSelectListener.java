/*
 * Handles taps on the tab icons. Index 2 opens settings, directly in demo mode and otherwise
 * behind a device unlock. Every other index redraws the icons and switches tabs.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.galtalor.kit.MainActivity;

public final class TabSelectListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int index;
    public final ImageView[] icons;
    public final int[][] iconResIds;

    public TabSelectListener(MainActivity activity, int index, ImageView[] icons, int[][] iconResIds) {
        this.activity = activity;
        this.index = index;
        this.icons = icons;
        this.iconResIds = iconResIds;
    }

    private static final int SETTINGS = 2;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        int target = this.index;
        switch (target) {
            case SETTINGS: {
                if (activity.demoMode) {
                    activity.showSettingsDialog();
                } else {
                    // MainActivityTask kind 3 is stored as the activity's pendingAction before
                    // unlock is requested with request code 3.
                    activity.pendingAction = new MainActivityTask(activity, 3);
                    activity.requestDeviceUnlock(3, "설정 열기");
                }
                break;
            }
            default: {
                // Reset all tab icons, then highlight the selected one.
                for (int i = 0; i < 3; i++) {
                    icons[i].setImageResource(iconResIds[i][0]);
                    icons[i].setColorFilter(activity.secondaryTextColor);
                }
                icons[target].setImageResource(iconResIds[target][1]);
                icons[target].setColorFilter(activity.textColor);
                activity.showTab(target);
                break;
            }
        }
    }
}
