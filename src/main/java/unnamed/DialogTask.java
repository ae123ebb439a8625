package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtalor.kit.MainActivity;

/**
 * The four untyped parameters change meaning with act_id, as the casts in each case show.
 */
public final class DialogTask implements Runnable {
    public final int act_id;
    public final Object obj_param1;
    public final Object obj_param2;
    public final Object obj_param3;
    public final Object obj_param4;

    public DialogTask(Object param1, Object param2, Object param3, Object param4, int i) {
        this.act_id = i;
        this.obj_param1 = param1;
        this.obj_param2 = param2;
        this.obj_param3 = param3;
        this.obj_param4 = param4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object param4 = this.obj_param4;
        Object param3 = this.obj_param3;
        Object param2 = this.obj_param2;
        Object param1 = this.obj_param1;
        switch (this.act_id) {
            case 0: {
                // Fit the bitmap to the view width and center it vertically
                ImageView imageView = (ImageView) param2;
                // For example, a 1080-wide view and a 2160×1440 bitmap give scale 0.5. The image
                // is then 720 tall, so in a 1920-tall view it is offset by 600.
                float width = (float) imageView.getWidth() / ((Bitmap) param3).getWidth();
                ((float[]) param1)[0] = width;
                // The fitted scale is published through param1[0].
                Matrix matrix = (Matrix) param4;
                matrix.setScale(width, width);
                float height = ((Bitmap) param3).getHeight() * width;
                // Images taller than the view stay top-aligned.
                if (height < imageView.getHeight()) {
                    matrix.postTranslate(0.0f, (imageView.getHeight() - height) / 2.0f);
                }
                imageView.setImageMatrix(matrix);
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) param1;
                // The fingerprint must have at least 12 characters, or substring throws. A null
                // fingerprint shows "?".
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(mainActivity).setTitle("지문 확인").setMessage("폰에 보이는 지문:\n\n" + ((String) param2 == null ? "?" : ((String) param2).substring(0, 4) + "-" + ((String) param2).substring(4, 8) + "-" + ((String) param2).substring(8, 12)) + "\n\nPC 화면의 지문과 같나요?").setPositiveButton("맞아요", new SaveKeysListener(mainActivity, (String) param3, (String) param2, (String) param4)).setNegativeButton("달라요", new SettingsDialogListener(mainActivity, 2));
                Dialog create = negativeButton.create();
                create.show();
                // FLAG_SECURE keeps the fingerprint out of screenshots and screen recordings.
                create.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                // Touches are dropped while another window covers the dialog, so an overlay cannot
                // pass off the confirming tap.
                create.getWindow().getDecorView().setFilterTouchesWhenObscured(true);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) param1;
                String str = (String) param3;
                // param3 and param4 are the new key aliases. KeyRotateConsumer keeps them or
                // deletes them depending on the response.
                KeyRotateConsumer newAlias = new KeyRotateConsumer(mainActivity, str, (String) param4);
                ConnectTask senAlias = new ConnectTask(mainActivity, str, (String) param4, 3);
                mainActivity.sendPayload("/rotate", (byte[]) param2, "application/json", newAlias, senAlias);
                return;
            }
        }
    }
}
