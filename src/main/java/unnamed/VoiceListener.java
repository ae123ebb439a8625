/*
 * Turns SpeechRecognizer callbacks into updates on the shared VoiceSession: its speech timestamp,
 * its busy-retry counter and its result callbacks. When the session's partialResults flag is set,
 * one result or non-busy error ends the session with endSession. Otherwise listening restarts by
 * posting ControllerTask kind 0 to the session's main handler after a short delay. Busy-retry
 * counting spans callbacks and is reset only by a delivered result.
 */
package unnamed;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class VoiceListener implements RecognitionListener {
    public final VoiceSession session;

    public VoiceListener(VoiceSession s) { this.session = s; }

    /**
     * lastSpeechTime is also refreshed when a result of two or more characters is accepted.
     */
    @Override public void onBeginningOfSpeech() { session.lastSpeechTime = System.currentTimeMillis(); }
    @Override public void onEndOfSpeech() { }   // ждём финальный результат
    @Override public void onRmsChanged(float rms) { }
    @Override public void onError(int error) {
        VoiceSession s = session;
        // ERROR_RECOGNIZER_BUSY: предыдущая сессия не успела освободиться —
        // отмена и повтор через 0.4 сек, не больше 4 раз подряд
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && s.busyRetries++ < 4) {
            try { s.recognizer.cancel(); } catch (Exception ignored) {}
            s.mainHandler.postDelayed(new ControllerTask(s, 0), 400);
            return;
        }
        // In this mode an error ends the session with a message instead of restarting.
        if (s.partialResults) {
            String why;
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                    || error == SpeechRecognizer.ERROR_NO_MATCH)
                why = "못 알아들었어요 — 마이크를 다시 눌러 말해 주세요";
            else why = "음성 인식 오류(" + error + ") — 다시 눌러 주세요";
            s.endSession(why);
            return;
        }
        // Busy errors that ran out of quick retries wait 800 ms; other errors wait 300 ms.
        s.mainHandler.postDelayed(new ControllerTask(s, 0),
            error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 800 : 300);
    }
    @Override public void onResults(Bundle r) {
        ArrayList<String> all = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String best = "";
        // выбираем вариант с наибольшим числом слов-подсказок
        if (all != null && !all.isEmpty()) {
            best = all.get(0);
            // Starting at -1 lets the first alternative win. Later ones replace it only with
            // strictly more hint words. VoiceSession.HINT_WORDS needs at least 8 entries.
            int bestScore = -1;
            for (String alt : all) {
                int sc = 0;
                // An alternative scores one point for each of the first eight hint words it
                // contains, at most once per word.
                for (int k = 0; k < 8; k++) if (alt.contains(VoiceSession.HINT_WORDS[k])) sc++;
                if (sc > bestScore) { bestScore = sc; best = alt; }
            }
        }
        final String phrase = best.trim();
        VoiceSession s = session;
        // A delivered result resets the busy counter, so a later busy error gets four fresh
        // retries.
        s.busyRetries = 0;
        if (s.partialResults) {
            // In this mode a single character is enough, and the session ends even when nothing is
            // passed on.
            if (phrase.length() >= 1) s.readyCallback.accept(phrase);
            s.endSession(null);
        } else if (phrase.length() >= 2) {   // не ловим клики/шум короче 2 символов
            s.lastSpeechTime = System.currentTimeMillis();
            s.readyCallback.accept(phrase);
        } else s.mainHandler.postDelayed(new ControllerTask(s, 0), 300);
    }
    @Override public void onPartialResults(Bundle r) {
        ArrayList<String> all = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        VoiceSession s = session;
        // Only the top alternative is forwarded, and nothing happens when no callback is set.
        if (s.partialResultCallback != null && all != null && !all.isEmpty())
            s.partialResultCallback.accept(all.get(0));
    }
    @Override public void onEvent(int type, Bundle p) { }
    @Override public void onBufferReceived(byte[] b) { }
    @Override public void onReadyForSpeech(Bundle p) { }
}
