/*
 * Handles the answer to an on-device recognition support query for Korean, then starts the
 * recognizer. If the Korean model is not installed but is supported or pending, it requests a
 * download and tells the user recognition still works meanwhile. If it is neither, it shows setup
 * steps and runs the session's pending task. Every path, errors included, ends by posting a mode-0
 * task that starts the recognizer.
 */
package unnamed;

import android.content.Intent;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;

public final class ModelSupportCallback implements RecognitionSupportCallback {
    public final VoiceSession controller;
    public final Intent intent;
    public ModelSupportCallback(VoiceSession c, Intent i) { this.controller = c; this.intent = i; }

    // 지원 여부 확인에 실패해도 인식기 시작으로 넘어감
    @Override
    public void onError(int error){
        controller.mainHandler.post(new ControllerTask(controller, 0));
    }

    @Override
    public void onSupportResult(RecognitionSupport support) {
        // 설치된 모델만이 아니라 다운로드 가능한 목록도 함께 확인함 —
        // 두 가지 경우를 구분해 안내함
        boolean installed = support.getInstalledOnDeviceLanguages().contains("ko-KR")
                || support.getInstalledOnDeviceLanguages().contains("ko");
        boolean available = support.getSupportedOnDeviceLanguages().contains("ko-KR")
                || support.getSupportedOnDeviceLanguages().contains("ko")
                || support.getPendingOnDeviceLanguages().contains("ko-KR");
        if (!installed && available) {
            try { VoiceSession.shared.triggerModelDownload(intent); } catch (Exception ignored) {}
            controller.errorCallback.accept("한국어 음성 팩을 받는 중이에요(와이파이에서 잠깐). 받는 동안에도 인식은 돼요.");
        } else if (!installed) {
            controller.errorCallback.accept("이 폰의 기기 안 인식에 한국어 팩이 없어요. 설정 → 일반 → 키보드 목록 및 기본값 → Google 음성 입력 → 오프라인 음성 인식 → 한국어 받기");
            Runnable f = controller.pendingTask;
            if (f != null) f.run();
        }
        // 결과와 관계없이 인식기 시작
        controller.mainHandler.post(new ControllerTask(controller, 0));
    }
}
