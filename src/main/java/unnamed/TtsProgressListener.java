/*
 * Links text-to-speech playback to the VoiceSession's shared flags. When an utterance starts, it
 * marks the session as listening. If the session is active, partial results are off, no start is
 * in flight and microphone permission is granted, it starts a ControllerTask (argument 1) on a new
 * thread. When an utterance finishes or fails, it clears the flags and posts the completion
 * runnable to the main looper, unless the session is stopping. onStop only clears the flags.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final VoiceSession controller;
    public final Runnable onComplete;

    public TtsProgressListener(VoiceSession controller, MainActivityTask onComplete) {
        this.controller = controller;
        this.onComplete = onComplete;
    }

    @Override
    public final void onStart(String utteranceId) {
        controller.listening = true;
        if (controller.active && !controller.partialResults && !controller.starting && controller.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Setting starting before the thread launches keeps a second onStart from spawning
            // another thread.
            controller.starting = true;
            new Thread(new ControllerTask(controller, 1)).start();
        }
    }

    @Override
    public final void onDone(String utteranceId) {
        controller.listening = false;
        controller.starting = false;
        // Completion is skipped while stopping is set, which stopListening sets before calling
        // tts.stop().
        if (onComplete != null && !controller.stopping) controller.mainHandler.post(onComplete);
    }

    @Override
    public final void onError(String utteranceId) {
        controller.listening = false;
        controller.starting = false;
        if (onComplete != null && !controller.stopping) controller.mainHandler.post(onComplete);
    }

    @Override
    public final void onStop(String utteranceId, boolean interrupted) {
        // No completion is posted here, so an utterance cut short by tts.stop() does not run
        // onComplete from this callback.
        controller.listening = false;
        controller.starting = false;
    }
}
