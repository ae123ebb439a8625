/*
 * Drives MainActivity's dictation and call mode through Robolectric's recognizer, audio and voice
 * shadows. A test taps a control and delivers the microphone grant by hand. It then answers the
 * latest recognizer's support check with korean(), and only after that feeds results or errors
 * into that recognizer. It checks the input field, the listening banner, status texts, the last
 * spoken text and, for call mode with a PC, what PcStandIn received. VoiceSession's static
 * recognizer and check flag are cleared first, so no test inherits an earlier support answer. A
 * restart of listening shows as a different Intent object from getLastRecognizerIntent.
 */
package com.galtalor.kit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import pc.PcStandIn;
import unnamed.ActionClickListener;
import unnamed.VoiceSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dictation, call mode and reading a reply aloud; Robolectric stands in for the recognizer and the voice. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Before
    public void freshProcess() {
        // The recognizer and its support check are kept per process; each test is a new one.
        VoiceSession.shared = null;
        VoiceSession.onDeviceChecked = false;
        // Robolectric's answer to SpeechRecognizer.isOnDeviceRecognitionAvailable; one test turns
        // it off to reach the no-recognizer message.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
    }

    static void grantMicrophone(MainActivity a, int requestCode) {
        // The activity must have asked for RECORD_AUDIO. Granting in the shadow doesn't call the
        // activity back, so the result is delivered by hand with the request code the activity
        // used. That code is 10 after tap 6 (dictation) and 11 after tap 7 (call mode) in these
        // tests.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.idle(10);
    }

    /** The phone's recognizer answers the support check, with or without a Korean model installed. */
    static void korean(boolean installed) {
        // This answers the support check of the most recently created recognizer, so it must
        // follow the tap and grant that create it. An empty installed list is what produces the
        // missing-Korean-pack message in the last test.
        RecognitionSupport support = new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(installed ? List.of("ko-KR") : List.of()).build();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(support);
        Phone.idle(10);
    }

    static Bundle results(String... texts) {
        Bundle b = new Bundle();
        // Alternatives go in ranked order under the platform's results key; the ArrayList copy is
        // there because putStringArrayList takes an ArrayList.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        return b;
    }

    static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The phone's voice engine has started. */
    static void engineReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Phone.idle(10);
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    static boolean statusShows(MainActivity a, String part) {
        // Searches the whole window, not only the chat list, and a partial match is enough, so a
        // status shown anywhere visible counts.
        return Views.find(a.getWindow().getDecorView(), part) != null;
    }

    @Test
    public void dictationPutsWhatIsSaidAfterTheTypedText() {
        MainActivity activity = Phone.start(Phone.intent());
        activity.messageInput.setText("메모: ");
        PhotosAndScreenTest.tap(activity, 6);
        grantMicrophone(activity, 10);
        korean(true);
        assertEquals(View.VISIBLE, activity.listeningBanner.getVisibility());
        assertTrue(activity.listeningBanner.getText().toString().contains("말하면 입력칸에 들어가요"));
        recognizer().triggerOnPartialResults(results("오늘 회의"));
        Phone.idle(10);
        // The partial result follows the typed prefix, and the final result replaces it rather
        // than being added: "메모: 오늘 회의" becomes "메모: 오늘 회의 정리해줘", not the two joined.
        assertEquals("메모: 오늘 회의", activity.messageInput.getText().toString());
        recognizer().triggerOnResults(results("오늘 회의 정리해줘"));
        Phone.idle(10);
        assertEquals("메모: 오늘 회의 정리해줘", activity.messageInput.getText().toString());
        assertEquals(View.GONE, activity.listeningBanner.getVisibility());

        // On the second start the permission is already granted and no support answer is given,
        // yet the banner shows at once; tapping the banner then stops dictation.
        PhotosAndScreenTest.tap(activity, 6);
        assertEquals(View.VISIBLE, activity.listeningBanner.getVisibility());
        activity.listeningBanner.performClick();
        Phone.idle(10);
        assertFalse(activity.voiceSession.active);
        assertEquals(View.GONE, activity.listeningBanner.getVisibility());
    }

    @Test
    public void callModeSendsWhatIsSaidAndSpeaksTheReply() throws Exception {
        try (PcSession session = new PcSession()) {
            PcStandIn pc = session.pc;
            MainActivity activity = session.activity;
            PcJobsTest.pair(activity, pc);
            activity.storage.putString("tts_on", "1");
            PhotosAndScreenTest.tap(activity, 7);
            grantMicrophone(activity, 11);
            korean(true);
            assertTrue(activity.chatSession.active);
            assertEquals(View.VISIBLE, activity.listeningBanner.getVisibility());

            recognizer().triggerOnResults(results("오늘 일정 알려줘"));
            Phone.idle(10);
            engineReady();
            // The short acknowledgement is spoken before any answer. The message must then reach
            // the PC with voice set.
            assertEquals("네, 볼게요", spoken());
            Phone.until(() -> pc.received().size() == 1);
            assertTrue(pc.received().get(0).getBoolean("voice"));

            // The current listening Intent is kept so that a later, different object proves
            // listening restarted after the PC's reply was spoken.
            Intent listening = recognizer().getLastRecognizerIntent();
            pc.command("세 시에 회의가 있어요");
            Phone.until(() -> "세 시에 회의가 있어요".equals(spoken()));
            // Once the reply has been spoken, listening starts again.
            Phone.until(() -> recognizer().getLastRecognizerIntent() != listening);
            PhotosAndScreenTest.tap(activity, 7);
            assertFalse(activity.chatSession.active);
            assertTrue(statusShows(activity, "통화 모드를 껐어요"));
        }
    }

    @Test
    public void theReadAloudControlSpeaksTheReply() {
        MainActivity activity = Phone.start(Phone.intent().putExtra("demo", true).putExtra("scene", 3));
        Phone.idle(100);
        // Takes the first visible view whose click listener is an ActionClickListener as scene 3's
        // read-aloud control; with none, performClick on null fails the test.
        Views.withListener(activity.chatList, l -> l instanceof ActionClickListener).performClick();
        engineReady();
        assertTrue(spoken().startsWith("사진 봤어요. 제목 글자가"));
    }

    /** Call mode on a phone paired in its settings, with no PC behind it: sends fail, listening goes on. */
    static MainActivity inCallMode() {
        MainActivity activity = Phone.start(Phone.intent());
        // paired is set directly, so nothing is exchanged with a PC and every send fails.
        activity.paired = true;
        PhotosAndScreenTest.tap(activity, 7);
        grantMicrophone(activity, 11);
        korean(true);
        return activity;
    }

    @Test
    public void theAlternativeWithTheMostHintWordsWinsAndBusyRetriesStopAfterFour() {
        MainActivity activity = Phone.start(Phone.intent());
        PhotosAndScreenTest.tap(activity, 6);
        grantMicrophone(activity, 10);
        korean(true);
        // The recognizer ranks "오이 지 찾아 줘" first, yet the second alternative must be chosen, so
        // the top result isn't simply taken.
        recognizer().triggerOnResults(results("오이 지 찾아 줘", "오이지 파일 찾아줘", "오이지 찾아줘"));
        Phone.idle(10);
        assertEquals("오이지 파일 찾아줘", activity.messageInput.getText().toString());

        PhotosAndScreenTest.tap(activity, 6);
        // Four ERROR_RECOGNIZER_BUSY errors in a row leave the session active; the fifth ends it,
        // and the status shows that constant's value, 8.
        for (int i = 0; i < 4; i++) {
            recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
            Phone.idle(400);
            assertTrue(activity.voiceSession.active);
        }
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        Phone.idle(10);
        assertFalse(activity.voiceSession.active);
        assertTrue(statusShows(activity, "음성 인식 오류(8) — 다시 눌러 주세요"));
    }

    @Test
    public void noMatchEndsDictationButCallModeListensAgain() {
        MainActivity activity = inCallMode();
        Intent first = recognizer().getLastRecognizerIntent();
        // In call mode a no-match error keeps the session on and starts a new listening Intent.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Phone.idle(300);
        assertTrue(activity.chatSession.active);
        assertTrue(recognizer().getLastRecognizerIntent() != first);
        recognizer().triggerOnResults(results("음"));
        Phone.idle(300);
        // Each TextView is one line of the dump, so this checks that no chat line ends in the
        // one-syllable result: "음" is not posted.
        assertFalse(Views.texts(activity.chatList).contains("음\n"));

        PhotosAndScreenTest.tap(activity, 7);
        activity.messageInput.setText("");
        PhotosAndScreenTest.tap(activity, 6);
        grantMicrophone(activity, 10);
        // The same error during dictation ends listening and asks for another tap.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Phone.idle(10);
        assertFalse(activity.voiceSession.active);
        assertTrue(statusShows(activity, "못 알아들었어요 — 마이크를 다시 눌러 말해 주세요"));
    }

    @Test
    public void callModeEndsAfterSilenceTenMinutesOrThreeMinutesWithoutAReply() {
        // The limits read the wall clock, which Robolectric doesn't move: the session's times are set back instead.
        MainActivity activity = inCallMode();
        // Moving lastSpeechTime back by 20_001 ms puts it one millisecond past 20 s, enough for
        // the next speech timeout to end call mode for silence.
        activity.chatSession.lastSpeechTime -= 20_001;
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        Phone.idle(300);
        assertFalse(activity.chatSession.active);
        assertTrue(statusShows(activity, "말이 없어 통화 모드를 껐어요"));

        PhotosAndScreenTest.tap(activity, 7);
        // 600_001 ms is ten minutes and one millisecond since the session began, so the next
        // timeout ends it for length.
        activity.chatSession.sessionStartTime -= 600_001;
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        Phone.idle(300);
        assertFalse(activity.chatSession.active);
        assertTrue(statusShows(activity, "10분이 지나 통화 모드를 껐어요"));

        PhotosAndScreenTest.tap(activity, 7);
        recognizer().triggerOnResults(results("답 기다릴게"));
        Phone.idle(179_000);
        // 180_000 ms is three minutes. Idling 179 s alone leaves the session on. Once lastSentAt
        // is set back by three minutes, two more seconds of idling end it.
        activity.lastSentAt -= 180_000;
        assertTrue(activity.chatSession.active);
        Phone.idle(2_000);
        assertFalse(activity.chatSession.active);
        assertTrue(statusShows(activity, "답을 3분 기다려 통화 모드를 껐어요(답은 글로 와요)"));
    }

    @Test
    public void phonesWithoutOnDeviceRecognitionOrAKoreanModelAreTold() {
        MainActivity activity = Phone.start(Phone.intent());
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        PhotosAndScreenTest.tap(activity, 6);
        grantMicrophone(activity, 10);
        assertTrue(statusShows(activity, "이 폰엔 기기 안 음성 인식이 없어요."));
        assertFalse(activity.voiceSession.active);

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // The same activity tries again with the permission kept, and this time the support check
        // reports no Korean model.
        PhotosAndScreenTest.tap(activity, 6);
        korean(false);
        assertTrue(statusShows(activity, "이 폰의 기기 안 인식에 한국어 팩이 없어요."));
        Views.find(activity.chatList, "한국어 음성 팩 받으러 가기").performClick();
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void talkingOverTheSpokenReplyStopsItAndListensAgain() {
        MainActivity activity = inCallMode();
        activity.storage.putString("tts_on", "1");
        recognizer().triggerOnResults(results("일정 알려줘"));
        Phone.idle(10);
        engineReady();
        assertEquals("네, 볼게요", spoken());
        // The listening that began with that short utterance has ended.
        Phone.until(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("vadLoop"))));
        // The microphone hears 15 quiet frames, then a voice.
        int[] frames = {0};
        // frames is a one-element array so that the anonymous source can change it. It rises once
        // per read, not per sample, so reads 0 to 14 are filled with 100 and every later read with
        // 8000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buf, offset, offset + size, (short) (frames[0]++ < 15 ? 100 : 8000));
                return size;
            }
        });
        Intent listening = recognizer().getLastRecognizerIntent();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The start callback is called by hand, as the engine would when the reply begins playing;
        // the loud frames must then make the app stop the voice.
        shadowOf(tts).getUtteranceProgressListener().onStart("oizi");
        Phone.until(() -> shadowOf(tts).isStopped());
        Phone.idle(150);
        // After the voice stops, listening must start again within 150 ms of idling, with call
        // mode still on.
        assertTrue(recognizer().getLastRecognizerIntent() != listening);
        assertTrue(activity.chatSession.active);
    }
}
