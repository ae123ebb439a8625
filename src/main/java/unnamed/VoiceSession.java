/*
 * Runs a hands-free voice conversation in Korean with on-device recognition and spoken replies.
 * beginSession refuses phones without on-device recognition, marks the session active, and resets
 * the idle and total timers. On Android 13+ it checks model support once per process; otherwise it
 * goes straight to startRecognizer. startRecognizer ends the session after 20 s without speech or
 * 10 minutes in total; otherwise it restarts the shared recognizer. speak uses one lazily created
 * TextToSpeech, and the flags here are shared with the listener and task classes.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

public final class VoiceSession {
    /**
     * Passed as recognition biasing strings on Android 13 and later.
     */
    public static final String[] HINT_WORDS = {"오이지", "찾아줘", "정리해줘", "요약", "파일", "폴더", "메일", "일정"};
    /**
     * Static, so one on-device recognizer is reused across sessions and created lazily by
     * beginSession or startRecognizer.
     */
    public static SpeechRecognizer shared;
    /**
     * Static, so the model-support check runs at most once per process.
     */
    public static boolean onDeviceChecked;
    public ResponseConsumer partialResultCallback;
    public final Context context;
    public Runnable pendingTask;
    public final Consumer listeningCallback;
    public long sessionStartTime;
    public final Consumer readyCallback;
    public final Consumer errorCallback;
    public boolean active;
    public SpeechRecognizer recognizer;
    public long lastSpeechTime;
    public boolean partialResults;
    /**
     * The volatile flags are written from text-to-speech callbacks and from the thread started by
     * TtsProgressListener.
     */
    public volatile boolean listening;
    public TextToSpeech tts;
    public boolean ttsReady;
    public volatile boolean stopping;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int busyRetries;
    public volatile boolean starting;

    public VoiceSession(Context context, Consumer readyCallback, Consumer listeningCallback, Consumer errorCallback) {
        this.context = context;
        this.readyCallback = readyCallback;
        this.listeningCallback = listeningCallback;
        this.errorCallback = errorCallback;
    }

    /**
     * Does nothing unless the session is active and listening. Resetting lastSpeechTime restarts
     * the 20 s idle window from now, and the ControllerTask (argument 0) runs 150 ms later on the
     * main looper. stopping is not cleared here.
     */
    public final void stopListening() {
        if (!active || !listening) return;
        stopping = true;
        listening = false;
        starting = false;

        if (tts != null) {
            tts.stop();
        }
        lastSpeechTime = System.currentTimeMillis();

        mainHandler.postDelayed(new ControllerTask(this, 0), 150);
    }

    /**
     * Returns true for wired headsets or headphones, Bluetooth A2DP, USB headsets, and BLE
     * headsets on Android 12+; the built-in speaker alone gives false.
     */
    public final boolean hasExternalAudioDevice() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = d.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_USB_HEADSET || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                return true;
            }
        }
        return false;
    }

    public final void startRecognizer() {
        if (!active) return;

        long now = System.currentTimeMillis();
        // The idle check comes first. At 20001 ms since the last speech the session ends with the
        // idle message, even if the 600000 ms total has also passed.
        if (now - lastSpeechTime > 20000) {
            endSession("말이 없어 통화 모드를 껐어요");
            return;
        }
        if (now - sessionStartTime > 600000) {
            endSession("10분이 지나 통화 모드를 껐어요");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // 온디바이스 음성인식 API가 없는 폰 — 안내 없이 조용히 닫는다.
            endSession(null);
            return;
        }

        if (shared == null) shared = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        recognizer = shared;

        // Recognition ends after 1500 ms of silence and returns up to 5 results, with partial
        // results following the partialResults field.
        Intent recIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR").putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true).putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L).putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5).putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            recIntent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, new ArrayList<>(Arrays.asList(HINT_WORDS)));
        }

        // A fresh VoiceListener is attached on each start, so the shared recognizer reports to
        // this session.
        recognizer.setRecognitionListener(new VoiceListener(this));
        recognizer.startListening(recIntent);
    }

    /**
     * On the skip paths (no external audio when required, or a locked keyguard when that is
     * checked), onComplete runs synchronously. If TextToSpeech exists but is not ready, the text
     * is dropped and onComplete still runs. The first call creates the engine and hands utterTask
     * to TtsInitListener.
     */
    public final void speak(String text, boolean requireExternalAudio, boolean requireKeyguardLocked, MainActivityTask onComplete) {
        if (requireExternalAudio && !hasExternalAudioDevice()) {
            if (onComplete != null) onComplete.run();
            return;
        }

        Context ctx = this.context;
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (requireKeyguardLocked && km != null && km.isKeyguardLocked()) {
            if (onComplete != null) onComplete.run();
            return;
        }

        MediaTask utterTask = new MediaTask(this, onComplete, text, 1);

        if (tts == null) {
            tts = new TextToSpeech(ctx, new TtsInitListener(this, onComplete, utterTask));
        } else if (ttsReady) {
            utterTask.run();
        } else {
            if (onComplete != null) onComplete.run();
        }
    }

    public final void beginSession() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            // 구형 폰/온디바이스 인식기 없음 — 세션을 열지 않고 안내만 보낸다
            errorCallback.accept("이 폰엔 기기 안 음성 인식이 없어요. 키보드의 마이크를 써 주세요.");
            return;
        }

        active = true;
        busyRetries = 0;
        lastSpeechTime = System.currentTimeMillis();
        sessionStartTime = lastSpeechTime;
        listeningCallback.accept(true);

        // If checkRecognitionSupport throws, recognition starts straight away; otherwise the
        // callback receives the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !onDeviceChecked) {
            onDeviceChecked = true;
            if (shared == null) shared = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            Intent checkIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
            try {
                shared.checkRecognitionSupport(checkIntent, context.getMainExecutor(), new ModelSupportCallback(this, checkIntent));
            } catch (Exception e) {
                startRecognizer(); // 확인 호출 실패하면 바로 시작한다
            }
        } else {
            startRecognizer();
        }
    }

    /**
     * Guarded by active, so repeated calls report only once. Cancel errors are ignored, and a null
     * reason closes the session without an error message.
     */
    public final void endSession(String reason) {
        if (!active) return;
        active = false;
        if (recognizer != null) try {
            recognizer.cancel();
        } catch (Exception e) {
        }
        if (tts != null) tts.stop();
        listeningCallback.accept(false);
        if (reason != null) errorCallback.accept(reason);
    }
}
