/*
 * Runnable with two jobs chosen by kind, using untyped fields that each branch casts. Kind 0
 * uploads JPEG bytes to the /photo endpoint and keeps the bitmap for the response handler. Any
 * other kind starts a text-to-speech utterance on a voice session. Fields of the wrong type for
 * the kind fail with a ClassCastException when run.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.galtalor.kit.MainActivity;

public final class MediaTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public MediaTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    private static final int SEND_PHOTO = 0;

    @Override
    public final void run() {
        switch (kind) {
            case SEND_PHOTO: {
                MainActivity activity = (MainActivity) this.target;
                byte[] jpegData = (byte[]) this.payload;
                activity.sendPayload("/photo", jpegData, "image/jpeg", new ResponseConsumer(activity, (Bitmap) this.extra, 3), null);
                break;
            }
            default: {
                VoiceSession session = (VoiceSession) this.target;
                Runnable onComplete = (Runnable) this.payload;
                String text = (String) this.extra;
                session.stopping = false;
                // The payload must be a MainActivityTask or null. The progress listener is
                // attached before speak() so that callbacks for this utterance reach it.
                session.tts.setOnUtteranceProgressListener(new TtsProgressListener(session, (MainActivityTask) onComplete));
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                // Text is cut to its first 1500 characters, so a 2000-character reply speaks only
                // characters 0 to 1499; QUEUE_FLUSH drops anything still queued.
                session.tts.speak(text.length() > 1500 ? text.substring(0, 1500) : text, TextToSpeech.QUEUE_FLUSH, params, "oizi");
                break;
            }
        }
    }
}
