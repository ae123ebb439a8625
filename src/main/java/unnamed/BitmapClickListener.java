/*
 * Opens the bitmap captured at construction in the activity's full-screen image viewer when the
 * view is tapped. Both branches of the switch make the same call, so every kind value gives the
 * same result.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.galtalor.kit.MainActivity;

public final class BitmapClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Bitmap bitmap;

    public BitmapClickListener(MainActivity activity, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    private static final int OPEN_FULLSCREEN = 0;

    @Override
    public final void onClick(View view) {
        Bitmap bitmap = this.bitmap;
        MainActivity activity = this.activity;
        switch (kind) {
            case OPEN_FULLSCREEN: {
                activity.showFullscreenImage(bitmap);
                break;
            }
            default: {
                activity.showFullscreenImage(bitmap);
                break;
            }
        }
    }
}
