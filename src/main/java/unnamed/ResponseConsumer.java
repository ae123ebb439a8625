/*
 * Handles results by kind, keeping the temporary message id or the sent Bitmap from construction.
 * Kinds 0 and 2 post a ConnectTask to the main handler, built from the kept id and the received
 * String, with task kinds 1 and 0. Kind 1 reads the reply to a sent text message: a 401 marks the
 * message failed and disconnects the PC, another error shows the status code, and a 200 swaps the
 * temporary id for the server's id in viewsById and history. Any other kind reads the reply to a
 * photo upload.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The type of parameter depends on kind: a temporary message id (String) for cases 0 to 2, and
 * the sent Bitmap otherwise.
 */
public final class ResponseConsumer implements Consumer {
    public final int kind;
    public final MainActivity activity;
    public final Object parameter;

    public ResponseConsumer(MainActivity mainActivity, Object obj, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.parameter = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Consumer kind 0 maps to ConnectTask kind 1, and consumer kind 2 maps to
                // ConnectTask kind 0.
                mainActivity.mainHandler.post(new ConnectTask(this.activity, (String) this.parameter, (String) obj, 1));
                return;
            case 1: {
                HttpResponse hr = (HttpResponse) obj;
                // A 401 is handled apart from other errors: besides marking the message, it calls
                // onPcDisconnected.
                if (hr.statusCode == 401) {
                    mainActivity.updateMessageText((String) this.parameter, "못 보냄");
                    mainActivity.onPcDisconnected();
                    return;
                } else if (hr.statusCode != 200) {
                    mainActivity.updateMessageText((String) this.parameter, "못 보냄(" + hr.statusCode + ")");
                    return;
                } else {
                    // The default stays empty when the body is not valid UTF-8 JSON. optString
                    // also returns "" when "id" is absent.
                    String id = "";
                    try {
                        // An unreadable body leaves id empty.
                        id = new JSONObject(new String(hr.body, "UTF-8")).optString("id");
                    } catch (Exception unused) {
                    }
                    // Re-key the bubble and the history entry from the temporary id to the server id
                    HashMap<String, TextView> viewsById = mainActivity.viewsById;
                    // The view is always removed under the temporary id but put back only under a
                    // valid id. An id is valid when it is exactly 16 lowercase hex digits;
                    // "0123456789abcdef" passes, while "" or "ABC" fails and leaves the view out
                    // of the map.
                    TextView statusLine = viewsById.remove(this.parameter);
                    if (statusLine != null && id.matches("[0-9a-f]{16}")) {
                        viewsById.put(id, statusLine);
                    }
                    try {
                        int index = 0;
                        // Matching history entries take id even when it is empty. An exception
                        // stops the loop silently.
                        while (index < mainActivity.history.length()) {
                            // getJSONObject throws if an entry is not an object, and the catch
                            // below then leaves the remaining entries unchanged.
                            JSONObject entry = mainActivity.history.getJSONObject(index);
                            if (((String) this.parameter).equals(entry.optString("id"))) {
                                entry.put("id", id);
                            }
                            index++;
                        }
                    } catch (Exception e) {
                    }
                    // The update is keyed by the new id, which is the same key the view was moved
                    // to when the id was valid.
                    mainActivity.updateMessageText(id, "PC에 전함");
                    return;
                }
            }
            case 2:
                // Same shape as case 0, but it posts ConnectTask kind 0.
                mainActivity.mainHandler.post(new ConnectTask(this.activity, (String) this.parameter, (String) obj, 0));
                return;
            default: {
                HttpResponse hr2 = (HttpResponse) obj;
                String status;
                // On a 401 the method returns before postStatus, so no photo status is shown.
                if (hr2.statusCode == 401) {
                    mainActivity.onPcDisconnected();
                    return;
                } else if (hr2.statusCode == 200) {
                    // The bitmap is saved only after the PC accepts it with a 200, on the main
                    // handler with BitmapSaveTask kind 1.
                    mainActivity.mainHandler.post(new BitmapSaveTask(this.activity, (Bitmap) this.parameter, 1));
                    status = "사진 전함 · PC에 전함";
                } else {
                    status = "사진 못 보냄(" + hr2.statusCode + ")";
                }
                mainActivity.postStatus(status);
                return;
            }
        }
    }
}
