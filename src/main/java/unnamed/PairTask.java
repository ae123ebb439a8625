/*
 * Runnable used for several chat and pairing jobs, selected by kind. Kinds 0 to 4 build chat views
 * or drive the voice session. The remaining kind pairs the device with blocking keystore and
 * network calls: it creates two fresh keystore key pairs and sends their public keys and
 * certificate chains with the pairing code to /pair. On success it stores the returned device id
 * and command key along with the new aliases. The activity's pendingTime is set on the spoken-send
 * path and cleared on the reply path.
 */
package unnamed;

import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

import java.security.MessageDigest;

import org.json.JSONObject;

public final class PairTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String text;

    public PairTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    private static final int ADD_HTML_LINK = 0;

    private static final int ADD_NOTICE = 1;

    private static final int SPEAK_REPLY = 2;

    private static final int MARK_NOT_SENT = 3;

    private static final int SEND_SPOKEN = 4;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String text = this.text;
        switch (this.kind) {
            case ADD_HTML_LINK: {
                activity.hideEmptyState();
                TextView tv = activity.createTextView("📄 결과 보기 (화면 맞춤)  ▸", 15f, activity.borderColor, activity.semiboldFont);
                tv.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
                tv.setBackground(activity.makeCardBackground());
                tv.setGravity(Gravity.CENTER);
                // The link card hands the HTML text to ActionClickListener mode 2, which falls to
                // its default branch and shows it in a full-screen WebView dialog.
                tv.setOnClickListener(new ActionClickListener(activity, text, 2));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = activity.dp(6);
                activity.chatList.addView(tv, lp);
                activity.moveFloatingRowToEnd();
                activity.scrollToBottom(false);
                break;
            }
            case ADD_NOTICE: {
                TextView tv = activity.createTextView(text, 11.5f, activity.secondaryTextColor, activity.regularFont);
                tv.setGravity(Gravity.CENTER);
                // Long notices are cut at three lines.
                tv.setMaxLines(3);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = activity.dp(4);
                activity.chatList.addView(tv, lp);
                activity.moveFloatingRowToEnd();
                activity.scrollToBottom(false);
                break;
            }
            case SPEAK_REPLY:
                // Clears the timestamp that SEND_SPOKEN sets, so a reply arriving resets the
                // pending state.
                activity.pendingTime = 0L;
                // Speaks using the tts_headset and tts_notlocked preferences as read at this
                // moment, with MainActivityTask kind 5 passed as the completion task.
                activity.chatSession.speak(text, activity.getBooleanPref("tts_headset"), activity.getBooleanPref("tts_notlocked"), new MainActivityTask(activity, 5));
                break;
            case MARK_NOT_SENT:
                activity.updateMessageText(text, "못 보냄");
                break;
            case SEND_SPOKEN: {
                activity.sendText(text, true);
                // The check scheduled below runs 180,000 ms (three minutes) later as
                // MainActivityTask kind 9.
                activity.pendingTime = System.currentTimeMillis();
                // The spoken acknowledgement is given only when tts_on is set, and it passes a
                // null completion task.
                if (activity.getBooleanPref("tts_on")) {
                    activity.chatSession.speak("네, 볼게요", activity.getBooleanPref("tts_headset"), activity.getBooleanPref("tts_notlocked"), null);
                }
                activity.mainHandler.postDelayed(new MainActivityTask(activity, 9), 180_000);
                break;
            }
            default: {
                // Pairing is refused when the activity has flagged a security risk, before any key
                // is created.
                if (activity.securityRisk) {
                    activity.addNotice("보안 점검에 걸려 페어링할 수 없어요.");
                    return;
                }
                // Fresh key aliases for this pairing; the previous ones are removed only after the PC accepts the new keys.
                String suffix = Long.toString(System.currentTimeMillis());
                String readAlias = "oizi_read_" + suffix;
                String sendAlias = "oizi_send_" + suffix;
                try {
                    // The SHA-256 digest of the UTF-8 pairing code is passed as the challenge to
                    // both key generations.
                    byte[] challengeBytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
                    KeystoreHelper.generateEcKeyPair(readAlias, challengeBytes);
                    KeystoreHelper.generateEcKeyPair(sendAlias, challengeBytes);
                    JSONObject body = new JSONObject().put("code", text)
                            .put("pub", KeystoreHelper.getPublicKeyBase64(readAlias))
                            .put("chain", KeystoreHelper.getCertificateChain(readAlias))
                            .put("spub", KeystoreHelper.getPublicKeyBase64(sendAlias))
                            .put("schain", KeystoreHelper.getCertificateChain(sendAlias))
                            .put("name", Build.MODEL);
                    // This is a blocking POST of the JSON body to /pair, followed by reading the
                    // full response.
                    HttpResponse response = CommandApiClient.readResponse(
                            activity.api.openConnection("/pair", "application/json"), body.toString().getBytes("UTF-8"));
                    // Any status other than 200 removes both new keys, so a rejected attempt
                    // leaves no new aliases behind.
                    if (response.statusCode != 200) {
                        KeystoreHelper.deleteKey(readAlias);
                        KeystoreHelper.deleteKey(sendAlias);
                        activity.addNotice("페어링 실패(" + response.statusCode + ")");
                        return;
                    }
                    JSONObject json = new JSONObject(new String(response.body, "UTF-8"));
                    // The old aliases are read before the new ones overwrite the same storage
                    // keys; read afterwards, they would already be replaced and could not be
                    // deleted.
                    String lastReadAlias = activity.storage.getString("alias", null);
                    String lastSendAlias = activity.storage.getString("salias", null);
                    activity.storage.putString("dev", json.getString("id"));
                    activity.storage.putString("cmd_pub", json.getString("cmd_pub"));
                    activity.storage.putString("alias", readAlias);
                    activity.storage.putString("salias", sendAlias);
                    if (lastReadAlias != null) KeystoreHelper.deleteKey(lastReadAlias);
                    if (lastSendAlias != null) KeystoreHelper.deleteKey(lastSendAlias);
                    activity.addNotice("PC와 연결됐어요. 키 보관: " + KeystoreHelper.getSecurityLevel(readAlias));
                    // MainActivityTask kind 11 is posted to the main handler once pairing
                    // succeeds.
                    activity.mainHandler.post(new MainActivityTask(activity, 11));
                } catch (Exception exception) {
                    // json.getString throws when id or cmd_pub is absent, and that also lands
                    // here, deleting both new keys.
                    KeystoreHelper.deleteKey(readAlias);
                    KeystoreHelper.deleteKey(sendAlias);
                    activity.addNotice("페어링 실패: " + exception.getMessage());
                }
                break;
            }
        }
    }
}
