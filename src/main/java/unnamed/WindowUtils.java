/*
 * Asks the system to hide non-system overlay windows while this window is shown.
 */
package unnamed;

import android.view.Window;

public abstract class WindowUtils {
    public static void hideOverlayWindows(Window window) {
        window.setHideOverlayWindows(true);
    }
}
