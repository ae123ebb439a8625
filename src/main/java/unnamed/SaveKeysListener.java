/*
 * Click handler for the "same" button in the fingerprint dialog built by DialogTask. It stores the
 * pc value and the pin, which is the fingerprint shown, then submits a PairTask of kind 5 with the
 * device code to ioExecutor.
 */
package unnamed;

import android.content.DialogInterface;

import com.galtalor.kit.MainActivity;

public final class SaveKeysListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String pc;
    public final String pin;
    public final String deviceCode;

    public SaveKeysListener(MainActivity mainActivity, String pc, String pin, String deviceCode) {
        this.activity = mainActivity;
        this.pc = pc;
        this.pin = pin;
        this.deviceCode = deviceCode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        // Both writes happen on the click thread before the task is submitted.
        mainActivity.storage.putString("pc", this.pc);
        mainActivity.storage.putString("pin", this.pin);
        // The pairing step runs on ioExecutor, off the dialog's click thread.
        PairTask storeTask = new PairTask(mainActivity, this.deviceCode, 5);
        mainActivity.ioExecutor.submit(storeTask);
    }
}
