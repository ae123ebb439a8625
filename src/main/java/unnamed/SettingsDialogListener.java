/*
 * Dialog click handler whose kind chooses the response. Kind 0 opens a two-item management menu,
 * and kind 1 handles a pick in that menu. Any other kind posts a notice that no pairing happens
 * when the fingerprints differ. The menu wires its items back to this class with kind 1, so picks
 * flow from the first listener to the second.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.galtalor.kit.MainActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public SettingsDialogListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    private static final int OPEN_MANAGE_MENU = 0;

    private static final int MANAGE_ITEM = 1;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (kind) {
            case OPEN_MANAGE_MENU: {
                Dialog menu = new AlertDialog.Builder(activity).setTitle("관리").setItems(new String[]{"기기 키 새로 바꾸기", "이 폰에서 oizi 전부 지우기(연결 끊기)"},
                        new SettingsDialogListener(activity, 1)).create();
                menu.show();
                // Obscured-touch filtering is set after show(), once the decor view exists, so
                // taps arriving while another window covers the menu are dropped.
                menu.getWindow().getDecorView().setFilterTouchesWhenObscured(true);
                break;
            }
            case MANAGE_ITEM: {
                // Item 0 submits MainActivityTask kind 6, and any other index submits kind 7, on
                // the I/O executor rather than the UI thread.
                activity.ioExecutor.submit(which == 0 ? new MainActivityTask(activity, 6) : new MainActivityTask(activity, 7));
                break;
            }
            default: {
                activity.addNotice("지문이 다르면 짝 맺지 않아요. 같은 PC인지, 다른 기기가 끼어 있지 않은지 확인해 주세요.");
                break;
            }
        }
    }
}
