/*
 * Adds the captured bitmap to the chat as an image bubble when run. The kind picks the flag passed
 * to addImageBubble: kind 0 passes false and any other kind passes true.
 */
package unnamed;

import android.graphics.Bitmap;

import com.galtalor.kit.MainActivity;

public final class BitmapSaveTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final Bitmap bitmap;

    public BitmapSaveTask(MainActivity activity, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    private static final int RECEIVED = 0;

    @Override
    public final void run() {
        Bitmap bitmap = this.bitmap;
        MainActivity activity = this.activity;
        switch (kind) {
            case RECEIVED: {
                activity.addImageBubble(bitmap, false);
                break;
            }
            default: {
                activity.addImageBubble(bitmap, true);
                break;
            }
        }
    }
}
