/*
 * Reads the Intent nested under EXTRA_INTENT through the typed getParcelableExtra overload.
 */
package unnamed;

import android.content.Intent;

public abstract class IntentExtras {
    public static Intent getWrappedIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
