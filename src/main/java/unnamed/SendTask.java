/*
 * Adds an outgoing chat bubble on the UI thread, with its text, time, message id and a "sent"
 * status, then scrolls the chat to the new end.
 */
package unnamed;

import com.galtalor.kit.MainActivity;

public final class SendTask implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final long time;
    public final String id;

    public SendTask(MainActivity mainActivity, String text, long time, String id) {
        this.activity = mainActivity;
        this.text = text;
        this.time = time;
        this.id = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The bubble is added before scrolling so that the scroll target takes the new bubble into
        // account.
        this.activity.addChatBubble(this.text, true, this.time, this.id, "보냄");
        this.activity.scrollToBottom(true);
    }
}
