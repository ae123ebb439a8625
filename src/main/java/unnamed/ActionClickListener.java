/*
 * Handles a tap on a chat item in one of three ways, chosen by the mode fixed at construction.
 * Mode 0 reads the captured text aloud through the activity's shared voice session, and mode 1
 * sends it as a chat message. Any other mode treats the text as an HTML document and shows it in a
 * full-screen dialog. The listener holds only the activity and the text; all state it touches,
 * such as the voice session, lives on the activity.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final String text;

    public ActionClickListener(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    private static final int PLAY_TTS = 0;

    private static final int SEND_TEXT = 1;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        String message = this.text;
        switch (mode) {
            case PLAY_TTS: {
                // The voice session is created on the first speak request and stored on the
                // activity, so later taps reuse the same instance.
                if (activity.chatSession == null) {
                    activity.chatSession = new VoiceSession(activity, new NoOpConsumer(0), new NoOpConsumer(1), new MessageConsumer(activity, 3));
                }
                activity.chatSession.speak(message, false, true, null);
                break;
            }
            case SEND_TEXT: {
                activity.sendText(message, false);
                break;
            }
            default: {
                // Null text, or text longer than 2,500,000 characters, opens nothing; for example
                // a 3,000,000-character result is ignored without any notice.
                if (message != null && message.length() <= 2_500_000) {
                    Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

                    // Static, offline rendering only: no scripts, network, storage or local file access.
                    WebView webView = new WebView(activity);
                    WebSettings wsettings = webView.getSettings();
                    wsettings.setJavaScriptEnabled(false);
                    wsettings.setBlockNetworkLoads(true);
                    wsettings.setBlockNetworkImage(true);
                    wsettings.setAllowFileAccess(false);
                    wsettings.setAllowContentAccess(false);
                    wsettings.setDomStorageEnabled(false);
                    wsettings.setDatabaseEnabled(false);
                    wsettings.setGeolocationEnabled(false);
                    wsettings.setSaveFormData(false);
                    wsettings.setSupportMultipleWindows(false);
                    wsettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    wsettings.setLoadWithOverviewMode(false);
                    wsettings.setUseWideViewPort(true);
                    wsettings.setTextZoom(100);
                    wsettings.setBuiltInZoomControls(true);
                    wsettings.setDisplayZoomControls(false);

                    webView.setWebViewClient(new BlockingWebViewClient());
                    // The HTML is loaded as an inline string with an about:blank base, not from a
                    // URL or a file.
                    webView.loadDataWithBaseURL("about:blank", message, "text/html", "utf-8", null);

                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    TextView close = activity.createTextView("✕  닫기", 15f, activity.borderColor, activity.semiboldFont);
                    close.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(10));
                    close.setOnClickListener(new ClickAction(webView, dialog, 1));
                    root.addView(close);
                    // Height 0 with weight 1 makes the web view take all the vertical space left
                    // under the close label.
                    root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                    dialog.setContentView(root);
                    dialog.show();
                    // The decor view is read after show(), once the dialog window is set up;
                    // filtering obscured touches drops taps made while another window covers the
                    // dialog.
                    dialog.getWindow().getDecorView().setFilterTouchesWhenObscured(true);
                }
                break;
            }
        }
    }
}
