package unnamed;

import com.galtalor.kit.MainActivity;

/**
 * Adds an outgoing bubble marked "보냄", then scrolls with true.
 */
public final class SendTask implements Runnable {
    public final MainActivity activity;
    public final String label;
    public final long unpacked;
    public final String content;

    public SendTask(MainActivity mainActivity, String label, long unpacked, String content) {
        this.activity = mainActivity;
        this.label = label;
        this.unpacked = unpacked;
        this.content = content;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.addChatBubble(this.label, true, this.unpacked, this.content, "보냄");
        this.activity.scrollToBottom(true);
    }
}
