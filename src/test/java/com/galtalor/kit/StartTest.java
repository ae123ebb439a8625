/*
 * Starts MainActivity under Robolectric and reads back what the chat list shows through
 * Views.texts. The first test uses a plain start; it also expects securityRisk set, polling off
 * and CheckJob scheduled. The second test starts once per demo scene, 1 to 6.
 */
package com.galtalor.kit;

import android.app.job.JobScheduler;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The main screen at start, the demo scenes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheEmptyChatWithTheIntegrityNoticesAndSchedulesTheCheck() {
        MainActivity activity = Phone.start(Phone.intent());
        Phone.idle(100);
        String chat = Views.texts(activity.chatList);
        assertTrue(chat, chat.contains("최근 파일 찾아줘"));
        assertTrue(chat, chat.contains("막음: 앱 서명이 다름(변조·가짜 APK)"));
        assertTrue(activity.securityRisk);
        assertFalse(activity.polling);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // get(0) needs at least one pending job: with none, the list access throws before the ids
        // are compared.
        assertEquals(CheckJob.DEFAULT_ID, scheduler.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void demoScenesFillTheChat() {
        String[] marks = {"3. 가장 잘된 글", "결과 보기", "글자 크기 1.4배", "영포티 9화 컷 생성·편집", "적금방 11-23 실측 확인", "오늘 통계 알려줘"};
        // Each scene gets a fresh activity, and marks[scene - 1] is its expected text, so scene 1
        // looks for "3. 가장 잘된 글" and scene 6 for "오늘 통계 알려줘".
        for (int scene = 1; scene <= 6; scene++) {
            MainActivity activity = Phone.start(Phone.intent().putExtra("demo", true).putExtra("scene", scene));
            Phone.idle(100);
            String chat = Views.texts(activity.chatList);
            assertTrue(scene + ": " + chat, chat.contains(marks[scene - 1]));
            assertFalse(chat.contains("최근 파일 찾아줘"));
            if (scene == 4) assertNotNull(Views.collect(activity.chatList, ImageView.class, new java.util.ArrayList<>()).get(0));
        }
        // Runs once after the loop: the dialog shown most recently across all six starts must
        // still be showing and must hold the "설정·연결" text.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "설정·연결"));
    }
}
