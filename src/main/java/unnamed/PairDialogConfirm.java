/*
 * Confirms the pairing dialog. The trimmed code must be exactly six digits and the address four
 * dot-separated groups of one to three digits. Only then is a fingerprint probe (ConnectTask kind
 * 2) queued on the I/O executor; otherwise a notice asks for both values.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.galtalor.kit.MainActivity;

public final class PairDialogConfirm implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final EditText codeField;
    public final EditText addressField;

    public PairDialogConfirm(MainActivity activity, EditText codeField, EditText addressField) {
        this.activity = activity;
        this.codeField = codeField;
        this.addressField = addressField;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        MainActivity activity = this.activity;
        String code = codeField.getText().toString().trim();
        String host = addressField.getText().toString().trim();
        if (code.matches("\\d{6}") && host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            ConnectTask connectTask = new ConnectTask(activity, host, code, 2);
            activity.ioExecutor.submit(connectTask);
        } else {
            activity.addNotice("PC 주소와 숫자 6자리를 넣어 주세요");
        }
    }
}
