/*
 * Swaps an icon to match the text field it watches: a blank field shows the phone icon, and any
 * other text shows the upload icon.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.galtalor.kit.R;

public final class IconTextWatcher implements TextWatcher {
    public final ImageView imageView;

    public IconTextWatcher(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // Because the text is trimmed, whitespace-only input counts as empty. For example, "  "
        // shows i_phone, while " a" shows i_up.
        this.imageView.setImageResource(editable.toString().trim().isEmpty() ? R.drawable.i_phone : R.drawable.i_up);
    }

    /**
     * TextWatcher requires this method, but only the final text matters here, so it is empty.
     */
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Also required by the interface and left empty.
     */
    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
