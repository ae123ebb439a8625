/*
 * Sends a callback value to the main handler, or to postStatus, depending on kind. Kind 0 posts a
 * PairTask of kind 4 with a String. Kinds 1 and 2 post a StatusUpdateTask with a Boolean. Any
 * other kind passes a String directly to postStatus. The casts mean the value's type must match
 * the kind, or accept throws ClassCastException.
 */
package unnamed;

import com.galtalor.kit.MainActivity;

import java.util.function.Consumer;

/**
 * Routes a callback value by kind. Every case except the default posts to the main handler.
 */
public final class MessageConsumer implements Consumer {
    public final int kind;
    public final MainActivity activity;

    public MessageConsumer(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                String s = (String) obj;
                mainActivity.mainHandler.post(new PairTask(this.activity, s, 4));
                return;
            }
            case 1: {
                Boolean bool = (Boolean) obj;
                // Consumer kind 1 maps to task kind 1, while consumer kind 2 maps to task kind 0.
                // The numbers do not line up.
                mainActivity.mainHandler.post(new StatusUpdateTask(this.activity, bool, 1));
                return;
            }
            case 2: {
                Boolean bool = (Boolean) obj;
                mainActivity.mainHandler.post(new StatusUpdateTask(this.activity, bool, 0));
                return;
            }
            default: {
                String s = (String) obj;
                // The default kind makes no handler post of its own; the string goes straight to
                // postStatus.
                mainActivity.postStatus(s);
                return;
            }
        }
    }
}
