/*
 * Sends a signed request from a worker thread. It builds the request through
 * activity.api.buildRequest and signs its signedPayload with the keystore key whose alias is
 * stored under "salias". It then posts the request with that signature and hands the response to
 * onSuccess. Any exception on the way, including one thrown by onSuccess itself, posts a failure
 * status and then runs onFailure if one was given.
 */
package unnamed;

import com.galtalor.kit.MainActivity;

import java.util.function.Consumer;

public final class EncryptedSendTask implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final byte[] payload;
    public final String contentType;
    public final Consumer onSuccess;
    /**
     * May be null. run() checks for that before calling it.
     */
    public final Runnable onFailure;

    public EncryptedSendTask(MainActivity mainActivity, String path, byte[] payload, String contentType, Consumer onSuccess, Runnable onFailure) {
        this.activity = mainActivity;
        this.path = path;
        this.payload = payload;
        this.contentType = contentType;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String path = this.path;
        byte[] payload = this.payload;
        String contentType = this.contentType;
        Consumer success = this.onSuccess;
        MainActivity activity = this.activity;
        try {
            // The request is built before the alias is looked up, so an error in building it also
            // lands in the catch block.
            SignedRequest signedRequest = activity.api.buildRequest(path, payload, contentType);
            CommandApiClient api = activity.api;
            KeystoreHelper storage = activity.storage;
            String sendAlias = storage.getString("salias", null);

            // With no stored send alias there is no key to sign with, so the exception sends
            // control to the failure path.
            if (sendAlias == null) {
                throw new IllegalStateException("보내기 키 없음");
            }

            // Sign with the device's send key before posting
            success.accept(api.postWithSignature(signedRequest, KeystoreHelper.signData(sendAlias, signedRequest.signedPayload)));
        } catch (Exception e) {
            // The status is posted before onFailure runs, so the failure runnable sees the status
            // already set.
            activity.postStatus("못 보냄");
            Runnable runnable = this.onFailure;
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
