/*
 * Reflects the listening state on the activity's microphone icon and listening banner. Kind 0 also
 * rewrites the banner text, while any other kind changes only tint and visibility and keeps the
 * current text. The Boolean is unboxed when run, so a null value throws NullPointerException.
 */
package unnamed;

import android.view.View;

import com.galtalor.kit.MainActivity;

public final class StatusUpdateTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final Boolean listening;

    public StatusUpdateTask(MainActivity activity, Boolean listening, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listening = listening;
    }

    private static final int UPDATE_TALK_STATUS = 0;

    @Override
    public final void run() {
        switch (kind) {
            case UPDATE_TALK_STATUS: {
                MainActivity activity = this.activity;
                boolean listening = this.listening;
                // While listening, the icon gets a fixed highlight color; otherwise it gets the
                // normal text color.
                activity.micIcon.setColorFilter(listening ? 0xFFD9483B : activity.textColor);
                // When listening is false, the second text is set but the banner is hidden by the
                // next step.
                activity.listeningBanner.setText(listening
                        ? "●  듣는 중 — 말하면 입력칸에 들어가요 (탭해서 그만)"
                        : "●  듣는 중 — 통화 모드 (탭해서 끄기)");
                activity.listeningBanner.setVisibility(listening ? View.VISIBLE : View.GONE);
                break;
            }
            default: {
                MainActivity activity = this.activity;
                boolean listening = this.listening;
                activity.listeningBanner.setVisibility(listening ? View.VISIBLE : View.GONE);
                activity.micIcon.setColorFilter(listening ? 0xFFD9483B : activity.textColor);
                break;
            }
        }
    }
}
