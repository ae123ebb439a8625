/*
 * Handles the server's reply to a key rotation. A non-200 status deletes the two new keys, keeps
 * the current ones, and posts a notice with the status code. A 200 status reads the current
 * aliases, stores the new aliases under "alias" and "salias", and only then deletes the old keys.
 * Because the order is write first, delete second, the stored aliases never name keys that have
 * already been deleted.
 */
package unnamed;

import com.galtalor.kit.MainActivity;

import java.util.function.Consumer;

/**
 * Finishes a key rotation. newReadAlias and newSendAlias name the new read and send keys.
 */
public final class KeyRotateConsumer implements Consumer {
    public final MainActivity activity;
    public final String newReadAlias;
    public final String newSendAlias;

    public KeyRotateConsumer(MainActivity mainActivity, String newReadAlias, String newSendAlias) {
        this.activity = mainActivity;
        this.newReadAlias = newReadAlias;
        this.newSendAlias = newSendAlias;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        HttpResponse hr = (HttpResponse) obj;
        MainActivity mainActivity = this.activity;
        // Only an exact 200 counts as success; 201 or any redirect also takes this path.
        if (hr.statusCode != 200) {
            // Rotation refused: drop the new keys and keep the old ones
            KeystoreHelper.deleteKey(this.newReadAlias);
            KeystoreHelper.deleteKey(this.newSendAlias);
            mainActivity.addNotice("키 바꾸기 실패(" + hr.statusCode + ")");
            return;
        }

        KeystoreHelper storage = mainActivity.storage;
        String oldReadAlias = storage.getString("alias", null);

        if (oldReadAlias == null) {
            // If an old alias is missing, the exception goes to the caller before anything is
            // stored or deleted.
            throw new IllegalStateException("읽기 키 없음");
        }

        String oldSendAlias = storage.getString("salias", null);

        if (oldSendAlias == null) {
            throw new IllegalStateException("보내기 키 없음");
        }

        // The new aliases are stored before any old key is removed.
        mainActivity.storage.putString("alias", this.newReadAlias);
        mainActivity.storage.putString("salias", this.newSendAlias);

        // The old aliases were read into locals first, so they are still known after being
        // overwritten in storage.
        KeystoreHelper.deleteKey(oldReadAlias);
        KeystoreHelper.deleteKey(oldSendAlias);
        mainActivity.addNotice("기기 키를 새로 바꿨어요.");
    }
}
