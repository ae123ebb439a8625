/*
 * A Runnable whose kind chooses one of three jobs, with the four Object parameters cast in a
 * different way for each. Kind 0 fits a bitmap to an ImageView's width, centres it vertically
 * through a Matrix, and stores the fitted scale in a shared float array. Kind 1 shows a
 * fingerprint-confirmation dialog whose positive button saves the pairing through
 * SaveKeysListener. Any other kind sends a rotate request through sendPayload, with a
 * KeyRotateConsumer for the response and a ConnectTask of kind 3 as the failure runnable.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtalor.kit.MainActivity;

/**
 * The four untyped parameters change meaning with kind, as the casts in each case show.
 */
public final class DialogTask implements Runnable {
    public final int kind;
    public final Object param1;
    public final Object param2;
    public final Object param3;
    public final Object param4;

    public DialogTask(Object param1, Object param2, Object param3, Object param4, int kind) {
        this.kind = kind;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Fit the bitmap to the view width and center it vertically
                ImageView imageView = (ImageView) param2;
                // For example, a view 1080 px wide and a bitmap 540 px wide give a scale of 2.0.
                // This value is also written to param1[0], where other code can read the fitted
                // scale as its base.
                float scale = (float) imageView.getWidth() / ((Bitmap) param3).getWidth();
                ((float[]) param1)[0] = scale;
                Matrix matrix = (Matrix) param4;
                matrix.setScale(scale, scale);
                // Continuing the example, a bitmap 600 px high becomes 1200 px. In a view 1800 px
                // high, the image is shifted down by (1800 − 1200) / 2 = 300 px.
                float scaledHeight = ((Bitmap) param3).getHeight() * scale;
                if (scaledHeight < imageView.getHeight()) {
                    matrix.postTranslate(0.0f, (imageView.getHeight() - scaledHeight) / 2.0f);
                }
                // setScale resets the matrix, so any earlier translation or zoom is dropped before
                // this fit is applied.
                imageView.setImageMatrix(matrix);
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) param1;
                // param2 is the fingerprint. It is shown as three groups of four characters, so a
                // non-null value needs at least 12 characters, or substring throws. A null value
                // shows "?" instead. SaveKeysListener receives param3 as pc, the fingerprint as
                // pin, and param4 as deviceCode.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle("지문 확인").setMessage("폰에 보이는 지문:\n\n" + ((String) param2 == null ? "?" : ((String) param2).substring(0, 4) + "-" + ((String) param2).substring(4, 8) + "-" + ((String) param2).substring(8, 12)) + "\n\nPC 화면의 지문과 같나요?").setPositiveButton("맞아요", new SaveKeysListener(mainActivity, (String) param3, (String) param2, (String) param4)).setNegativeButton("달라요", new SettingsDialogListener(mainActivity, 2));
                Dialog dialog = builder.create();
                // The dialog's window is taken after show(), and the flags below are added to that
                // window.
                dialog.show();
                // FLAG_SECURE keeps the fingerprint out of screenshots and screen recordings.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                // With touch filtering on, taps are ignored while another window covers the
                // dialog, so the "same" button cannot be pressed through an overlay.
                dialog.getWindow().getDecorView().setFilterTouchesWhenObscured(true);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) param1;
                // param3 and param4 are passed on as the read and send aliases. KeyRotateConsumer
                // treats them as the new keys.
                String readAlias = (String) param3;
                KeyRotateConsumer onRotated = new KeyRotateConsumer(mainActivity, readAlias, (String) param4);
                ConnectTask dropNewKeys = new ConnectTask(mainActivity, readAlias, (String) param4, 3);
                // param2 is the JSON body for "/rotate". onRotated handles the response, and
                // dropNewKeys is the runnable passed for failure.
                mainActivity.sendPayload("/rotate", (byte[]) param2, "application/json", onRotated, dropNewKeys);
                return;
            }
        }
    }
}
