/*
 * Dispatches on its mode: 0 starts the session's recognizer, 1 runs a blocking voice-activity loop
 * on the microphone, and any other value stops listening. The loop reads 16 kHz mono PCM in 20 ms
 * frames and averages the RMS of the first 15 frames into a noise baseline. It then counts
 * consecutive frames above a threshold, and after 8 in a row it posts a mode-2 task to the
 * session's main handler and exits. It rechecks the session's starting and listening flags before
 * every read and clears starting when it ends, whatever the outcome.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

public final class ControllerTask implements Runnable {
    public final int mode;
    public final VoiceSession controller;

    public ControllerTask(VoiceSession c, int mode) { this.controller = c; this.mode = mode; }

    @SuppressLint("MissingPermission")
    private void vadLoop() {
        var c = controller;
        AudioRecord rec = null; AcousticEchoCanceler aec = null; AudioEffect ns = null;
        try {
            int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 3200 bytes, which is 1600 16-bit samples or 100 ms at 16 kHz,
            // even when the reported minimum is smaller.
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200));
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(rec.getAudioSessionId());
                if (aec != null) aec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(rec.getAudioSessionId());
                if (ns != null) ns.setEnabled(true);
            }
            rec.startRecording();

            short[] buf = new short[320];  // 20ms @ 16kHz
            boolean ext = c.hasExternalAudioDevice(); // 외부 마이크 여부로 임계값 자동 분기
            double baseline = 0; int calibCount = 15;
            int aboveFrames = 0, minFrames = 8;
            while (c.starting && c.listening) {
                int n = rec.read(buf, 0, buf.length);
                // A zero or negative count (no data or an error code) skips the frame without
                // touching the calibration or the run counter.
                if (n <= 0) continue;
                double sum = 0;
                for (int i = 0; i < n; i++) sum += (double) buf[i] * buf[i];
                double rms = Math.sqrt(sum / n); // RMS 파형 에너지

                // 앞 300ms(15프레임) 주변 소음 floor 기준선 설정
                if (calibCount > 0) { baseline += rms / 15.0; calibCount--; continue; }

                // 내장/외장 마이크별 발화 크기 차이로 인한 임계값 전환
                double rel = ext ? 2.0 : 3.0;
                // Example: with a built-in mic and a baseline of 500, 3 × 500 = 1500 beats the
                // 1200 floor; with a baseline of 300, 900 loses to the 1200 floor.
                double threshold = Math.max(baseline * rel, ext ? 600 : 1200);
                // Any frame at or below the threshold resets the run, so only 8 consecutive loud
                // frames trigger.
                aboveFrames = rms > threshold ? aboveFrames + 1 : 0;
                    if (aboveFrames >= minFrames) { // 160ms 이상 지속 발화
                    // The stop is posted as a mode-2 task, which run routes to stopListening on
                    // the handler's thread.
                    c.mainHandler.post(new ControllerTask(c, 2));
                    break;
                }
            }
            // Setting rec to null after release keeps the finally block from stopping and
            // releasing it a second time.
            rec.stop(); rec.release(); rec = null;
        } catch (Exception e) {
        } finally {
            if (rec != null) { try { rec.stop(); } catch (Exception ignored) {} try { rec.release(); } catch (Exception ignored) {} }
            if (aec != null) try { aec.release(); } catch (Exception ignored) {}
            if (ns != null) try { ns.release(); } catch (Exception ignored) {}
            c.starting = false; // 실행 상태 해제
        }
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> controller.startRecognizer();
            case 1 -> vadLoop();
            default -> controller.stopListening();
        }
    }
}
