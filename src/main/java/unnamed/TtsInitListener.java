/*
 * Records whether text-to-speech initialized, then runs koreanReady if the Korean locale could be
 * set, or else runs the fallback, after showing an install hint when only the Korean voice is
 * missing.
 */
package unnamed;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final VoiceSession controller;
    public final Runnable fallback, koreanReady;

    public TtsInitListener(VoiceSession c, MainActivityTask f, MediaTask k) {
        this.controller = c; this.fallback = f; this.koreanReady = k;
    }

    @Override
    public void onInit(int status) {
        var c = controller;
        c.ttsReady = (status == TextToSpeech.SUCCESS);
        Runnable f = fallback;
        if (c.ttsReady) {
            // setLanguage returns a negative code when the language is missing or unsupported, so
            // zero or above means usable.
            if (c.tts.setLanguage(Locale.KOREAN) >= 0) {
                koreanReady.run();
            } else {
                // 한국어 음성이 없으면 설치 안내 메시지를 띄우고 fallback 실행
                c.errorCallback.accept("폰에 한국어 읽기 음성이 없어요 — 설정 → 텍스트 음성 변환에서 한국어를 받아 주세요");
                if (f != null) f.run();
            }
        } else if (f != null) f.run();
    }
}
