/*
 * A click listener that does one of two things, chosen by kind. Kind 0 sets a label to a waiting
 * text and submits a MainActivityTask of kind 10 to the activity's ioExecutor. Any other kind
 * tears down a WebView that is shown in a dialog and then dismisses that dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

/**
 * The pair is (MainActivity, TextView) for kind 0 and (WebView, Dialog) otherwise.
 */
public final class ClickAction implements View.OnClickListener {
    /**
     * Only 0 chooses the first branch; every other value goes to the WebView/dialog branch.
     */
    public final int kind;
    /**
     * KeyEvent.Callback is a type that Activity, View and Dialog all implement, so one pair of
     * fields can hold either pairing.
     */
    public final KeyEvent.Callback first;
    public final KeyEvent.Callback second;

    public ClickAction(KeyEvent.Callback first, KeyEvent.Callback second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) first;
                ((TextView) second).setText("받는 중…");
                // The label is changed on the click thread first, while the work itself goes to
                // ioExecutor so the main thread is not blocked.
                MainActivityTask download = new MainActivityTask(activity, 10);
                activity.ioExecutor.submit(download);
                return;
            }
            // The WebView is destroyed before its dialog is dismissed.
            default: {
                ((WebView) first).destroy();
                ((Dialog) second).dismiss();
                return;
            }
        }
    }
}
