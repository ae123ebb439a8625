package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

/**
 * The pair is (MainActivity, TextView) for act_id 0 and (WebView, Dialog) otherwise.
 */
public final class ClickAction implements View.OnClickListener {
    public final int act_id;
    public final KeyEvent.Callback obj1;
    public final KeyEvent.Callback obj2;

    public ClickAction(KeyEvent.Callback first, KeyEvent.Callback second, int i) {
        this.act_id = i;
        this.obj1 = first;
        this.obj2 = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        KeyEvent.Callback second = this.obj2;
        KeyEvent.Callback first = this.obj1;
        switch (this.act_id) {
            case 0: {
                MainActivity cmdAct = (MainActivity) first;
                ((TextView) second).setText("받는 중…");
                // The label changes on the main thread first, then MainActivityTask mode 10 runs
                // on ioExecutor.
                MainActivityTask http = new MainActivityTask(cmdAct, 10);
                cmdAct.ioExecutor.submit(http);
                return;
            }
            default: {
                // The WebView is destroyed before its dialog goes away.
                ((WebView) first).destroy();
                ((Dialog) second).dismiss();
                return;
            }
        }
    }
}
