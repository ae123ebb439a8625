package unnamed;

import com.galtalor.kit.MainActivity;

import java.util.function.Consumer;

/**
 * Finishes a key rotation. newAlias and newSecret name the new read and send keys.
 */
public final class KeyRotateConsumer implements Consumer {
    public final MainActivity activity;
    public final String newAlias;
    public final String newSecret;

    public KeyRotateConsumer(MainActivity mainActivity, String newAlias, String newSecret) {
        this.activity = mainActivity;
        this.newAlias = newAlias;
        this.newSecret = newSecret;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        HttpResponse hr = (HttpResponse) obj;
        MainActivity mainActivity = this.activity;
        if (hr.statusCode != 200) {
            // Rotation refused: drop the new keys and keep the old ones
            KeystoreHelper.deleteKey(this.newAlias);
            KeystoreHelper.deleteKey(this.newSecret);
            mainActivity.addNotice("키 바꾸기 실패(" + hr.statusCode + ")");
            return;
        }

        KeystoreHelper storage = mainActivity.storage;
        String oldAlias = storage.getString("alias", null);

        // Missing old aliases throw before anything is stored, and the new keys remain unrecorded.
        if (oldAlias == null) {
            throw new IllegalStateException("읽기 키 없음");
        }

        String oldSalias = storage.getString("salias", null);

        if (oldSalias == null) {
            throw new IllegalStateException("보내기 키 없음");
        }

        // The new names are saved before the old keys are deleted, so stored aliases never point
        // at deleted keys.
        mainActivity.storage.putString("alias", this.newAlias);
        mainActivity.storage.putString("salias", this.newSecret);

        KeystoreHelper.deleteKey(oldAlias);
        KeystoreHelper.deleteKey(oldSalias);
        mainActivity.addNotice("기기 키를 새로 바꿨어요.");
    }
}
