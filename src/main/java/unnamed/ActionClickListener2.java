/*
 * Handles taps on the main screen's controls, with the constructor's action code choosing the
 * response. Codes 0 to 7 scroll the chat, open the navigation menu, report pairing status, swap
 * tabs, end a session, pick an image, start voice input, or send text and toggle call mode. Any
 * other code opens the system settings.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.galtalor.kit.MainActivity;

public final class ActionClickListener2 implements View.OnClickListener {

  /**
   * Selects the onClick branch. Unlisted values fall through to the settings branch.
   */
  public final int action;
  public final MainActivity activity;

  public ActionClickListener2(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick (View view) {
    switch (action) {
      case 0:
        activity.scrollToBottom(true);

        return;

      case 1:
        final PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenu().add(0, 1, 0, "대화");
        popupMenu.getMenu().add(0, 2, 1, "사진함");
        popupMenu.getMenu().add(0, 3, 2, "설정·연결");
        popupMenu.setOnMenuItemClickListener(new MenuClickListener(activity));
        popupMenu.show();

        return;

      case 2:
        // A missing "dev" entry in storage picks the not-paired message.
        Toast.makeText(activity,
            activity.storage.getString("dev", null) == null ?
                "PC와 짝 맺기 안 됨"
                : "점이 초록이면 PC와 연결됨",
            Toast.LENGTH_SHORT).show();
        return;

      case 3:
        // If the photo view is hidden, tab 1 is shown; otherwise tab 0.
        activity.showTab(activity.photoScroll.getVisibility() != View.VISIBLE
            ? 1
            : 0);
      return;

      case 4:
        // An active voice session is ended first, so the chat session is closed only when there is
        // none.
        if (activity.voiceSession != null && activity.voiceSession.active) {
          activity.voiceSession.endSession(null);
        }
        else if (activity.chatSession != null) {
          activity.chatSession.endSession("통화 모드를 껐어요");
        }

        return;

      case 5:
        if (activity.canSendNow()) {
          Intent imgIntent = new Intent(Intent.ACTION_GET_CONTENT);
          imgIntent.setType("image/*");
          imgIntent.addCategory(Intent.CATEGORY_OPENABLE);
          // Request code 4 tags this result when it returns to the activity.
          activity.startActivityForResult(imgIntent, 4);
        }
        return;

      case 6:
        activity.startVoiceInput();
        return;

      case 7:
        String text = activity.messageInput.getText().toString();
        // Empty input toggles call mode; otherwise the text is sent
        if (text.trim().isEmpty()) {
          if (activity.canSendNow()) {
            if (activity.chatSession == null) {
              // The chat session is created once and then reused on later taps.
              activity.chatSession = new VoiceSession(activity,
                  new MessageConsumer(activity, 0),
                  new MessageConsumer(activity, 1),
                  new MessageConsumer(activity, 3)
              );
            }

            // The pending task is replaced on every empty-input tap, before the session is started
            // or ended.
            activity.chatSession.pendingTask = new MainActivityTask(activity, 8);

            if (activity.chatSession.active) {
              activity.chatSession.endSession("통화 모드를 껐어요");
            }
            else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
              // This branch only requests the permission with code 11 and does not begin the
              // session.
              activity.requestPermissions(
                  new String[]{Manifest.permission.RECORD_AUDIO}, 11);
            }
            else {
              activity.chatSession.beginSession();
            }
          }
        }
        else activity.sendText(text, false);
      return;

      default:
        // The flag is set before leaving the app. If the voice input settings screen fails to
        // start, the general settings screen opens instead.
        activity.launchingExternal = true;

        try {
          activity.startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
        }
        catch (Exception e) {
          activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }

        return;
    }
  }
}
