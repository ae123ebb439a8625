/*
 * Runnable whose kind selects the job. Kinds 0 and 1 put the host followed by the code into the
 * message input with the cursor at the end. Kind 2 probes a PC over TLS to capture a certificate
 * fingerprint, and any other kind deletes the keystore entries named by the two strings.
 * PairDialogConfirm submits kind 2 to the activity's I/O executor, and a successful result is
 * handed back through the activity's main handler.
 */
package unnamed;

import com.galtalor.kit.MainActivity;

import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class ConnectTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String host;
    public final String code;

    public ConnectTask(MainActivity activity, String host, String code, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.host = host;
        this.code = code;
    }

    private static final int SHOW_PARTIAL = 0;

    private static final int SHOW_RESULT = 1;

    private static final int PROBE_FINGERPRINT = 2;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String host = this.host;
        String code = this.code;
        switch (this.kind) {
            case SHOW_PARTIAL: {
                activity.messageInput.setText(host + code);
                // A selection at the field's length puts the caret after the inserted text.
                activity.messageInput.setSelection(activity.messageInput.length());
                break;
            }
            case SHOW_RESULT: {
                activity.messageInput.setText(host + code);
                activity.messageInput.setSelection(activity.messageInput.length());
                break;
            }
            case PROBE_FINGERPRINT: {
                PinnedTrustManager trustManager = new PinnedTrustManager();
                try {
                    SSLContext context = SSLContext.getInstance("TLSv1.3");
                    context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                    // The probe uses the fixed port 8790 and path /ping on the entered address;
                    // the 5000 ms timeout bounds only the connect phase.
                    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + ":8790/ping")
                            .openConnection();
                    connection.setSSLSocketFactory(context.getSocketFactory());
                    connection.setHostnameVerifier(new ExactHostVerifier(1, host));
                    connection.setConnectTimeout(5000);
                    // The connection is made only so the handshake runs through the custom trust
                    // manager; the response code itself is never used.
                    connection.getResponseCode();
                } catch (Exception e) {
                    // A failed probe leaves the fingerprint unset.
                }
                String fingerprint = trustManager.pin;
                // A null pin is reported as the PC being unreachable, whether it comes from an
                // exception or from a handshake that never set it.
                if (fingerprint == null) {
                    activity.addNotice("PC에 연결이 안 돼요. PC가 켜져 있고 두 기기 모두 Tailscale이 켜져 있는지 봐 주세요.");
                } else {
                    // The fingerprint dialog (DialogTask kind 1) is posted to the main handler
                    // because this branch runs on the I/O executor thread.
                    activity.mainHandler.post(new DialogTask(activity, fingerprint, host, code, 1));
                }
                break;
            }
            default: {
                KeystoreHelper.deleteKey(host);
                KeystoreHelper.deleteKey(code);
                break;
            }
        }
    }
}
