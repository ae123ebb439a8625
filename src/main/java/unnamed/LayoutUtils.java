/*
 * Flags a layout's content as sensitive data for accessibility services.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

public abstract class LayoutUtils {
    public static void markAccessibilityDataSensitive(FrameLayout layout) {
        layout.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES);
    }
}
