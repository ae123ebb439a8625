/*
 * Handles popup-menu selections. Item id 3 opens the settings dialog at once in demo mode.
 * Otherwise it stores a MainActivityTask of kind 3 as the pending action and requests a device
 * unlock with code 3. Any other item id selects a tab.
 */
package unnamed;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.galtalor.kit.MainActivity;

public final class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public MenuClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        MainActivity mainActivity = this.activity;
        if (menuItem.getItemId() == 3) {
            if (mainActivity.demoMode) {
                mainActivity.showSettingsDialog();
                return true;
            }
            // Outside demo mode, settings are not opened here. The task is parked in
            // pendingAction, and an unlock is requested with the same code, 3.
            mainActivity.pendingAction = new MainActivityTask(mainActivity, 3);
            mainActivity.requestDeviceUnlock(3, "설정 열기");
            return true;
        }
        // Tab indexes start at zero while item ids start at 1, so id 1 selects tab 0 and id 2
        // selects tab 1.
        mainActivity.showTab(menuItem.getItemId() - 1);
        return true;
    }
}
