package com.galtalor.kit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pc.PcStandIn;
import unnamed.ActionClickListener2;
import unnamed.TabSelectListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pairing, sending and receiving, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PcJobsTest {
    PcSession session;
    PcStandIn pc;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        session = new PcSession();
        pc = session.pc;
        activity = session.activity;
    }

    @After
    public void tearDown() {
        session.close();
    }

    static boolean chatHas(MainActivity a, String part) {
        return Views.texts(a.chatList).contains(part);
    }

    /** The pair dialog from the settings tab, filled and confirmed. */
    static void enterPairing(MainActivity a, String address, String code) {
        Views.withListener(a.getWindow().getDecorView(), l -> l instanceof TabSelectListener t && t.index == 2).performClick();
        Phone.idle(10);
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PC와 짝 맺기").performClick();
        Phone.idle(10);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = Views.collect(form.getWindow().getDecorView(), EditText.class, new java.util.ArrayList<>());
        fields.get(0).setText(address);
        fields.get(1).setText(code);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void pair(MainActivity a, PcStandIn pc) {
        Dialog before = ShadowDialog.getLatestDialog();
        enterPairing(a, "127.0.0.1", pc.code());
        Phone.until(() -> ShadowDialog.getLatestDialog() != before && Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "지문 확인") != null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Views.texts(confirm.getWindow().getDecorView()).contains(pc.fingerprint()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.until(() -> chatHas(a, "PC와 연결됐어요. 키 보관: 소프트웨어(위험)") && a.paired);
    }

    static int dotColor(MainActivity a) {
        return ((GradientDrawable) a.indicator.getBackground()).getColor().getDefaultColor();
    }

    static View sendIcon(MainActivity a) {
        return Views.withListener(a.getWindow().getDecorView(), l -> l instanceof ActionClickListener2 c && c.action == 7);
    }

    /** Types the text and taps the send icon. */
    static void type(MainActivity a, String text) {
        type(a, sendIcon(a), text);
    }

    static void type(MainActivity a, View send, String text) {
        a.messageInput.setText(text);
        send.performClick();
        Phone.idle(10);
    }

    static String statusOf(MainActivity a, String id) {
        TextView status = a.viewsById.get(id);
        return status == null ? "" : status.getText().toString();
    }

    @Test
    public void pairingWithTheCodeShownOnThePcStartsPolling() {
        pair(activity, pc);
        Phone.until(() -> dotColor(activity) == 0xFF4CC46A);
        assertTrue(activity.paired);
        assertTrue(activity.polling);
    }

    @Test
    public void pairingIsRefusedOnAnotherFingerprintAWrongCodeOrASecurityRisk() {
        Dialog before = ShadowDialog.getLatestDialog();
        enterPairing(activity, "127.0.0.1", pc.code());
        Phone.until(() -> ShadowDialog.getLatestDialog() != before && Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "지문 확인") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.until(() -> chatHas(activity, "지문이 다르면 짝 맺지 않아요"));

        String wrong = String.format("%06d", (Integer.parseInt(pc.code()) + 1) % 1_000_000);
        for (String code : new String[]{wrong, pc.code()}) {
            Dialog shown = ShadowDialog.getLatestDialog();
            enterPairing(activity, "127.0.0.1", code);
            Phone.until(() -> ShadowDialog.getLatestDialog() != shown && Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "지문 확인") != null);
            if (code.equals(pc.code())) activity.securityRisk = true;
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Phone.until(() -> chatHas(activity, "페어링 실패(403)") && chatHas(activity, "보안 점검에 걸려 페어링할 수 없어요."));
        assertNull(activity.storage.getString("dev", null));
    }

    @Test
    public void badPairInputAndAnUnreachablePcGiveNotices() {
        enterPairing(activity, "my-pc", "12345");
        Phone.until(() -> chatHas(activity, "PC 주소와 숫자 6자리를 넣어 주세요"));
        pc.stop();
        enterPairing(activity, "127.0.0.1", "123456");
        Phone.until(() -> chatHas(activity, "PC에 연결이 안 돼요."));
    }

    @Test
    public void typedMessagesReachThePc() {
        pair(activity, pc);
        // Sent right after a poll, so the PC's answer shows before the next poll reports the delivery.
        Phone.until(() -> dotColor(activity) == 0xFF4CC46A);
        type(activity, "첫 번째 부탁");
        assertTrue(chatHas(activity, "· 보냄"));
        assertEquals("", activity.messageInput.getText().toString());
        Phone.until(() -> pc.received().size() == 1);
        type(activity, "두 번째 부탁");
        Phone.until(() -> pc.received().size() == 2);
        for (int i = 0; i < 2; i++) {
            JSONObject got = pc.received().get(i);
            assertEquals(i == 0 ? "첫 번째 부탁" : "두 번째 부탁", got.optString("text"));
            Phone.until(() -> statusOf(activity, got.optString("id")).endsWith(" · PC에 전함"));
        }
    }

    @Test
    public void sendingToAPcThatForgotThePhoneOrIsGoneFails() {
        pair(activity, pc);
        // After the first poll, the next one is three seconds away.
        Phone.until(() -> dotColor(activity) == 0xFF4CC46A);
        View send = sendIcon(activity);
        // The PC knows no device under this id: it answers 401.
        activity.storage.putString("dev", "0123456789abcdef");
        type(activity, send, "잊힌 폰");
        Phone.until(() -> chatHas(activity, "· 못 보냄") && chatHas(activity, "PC와 연결이 끊겼어요"));
        assertFalse(activity.paired);

        pair(activity, pc);
        pc.stop();
        type(activity, "꺼진 PC");
        Phone.until(() -> "못 보냄".equals(Views.find(activity.getWindow().getDecorView(), "못 보냄").getText().toString()));
        Phone.until(() -> Views.texts(activity.chatList).split("· 못 보냄", -1).length == 3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void repliesFromThePcShowInTheChatAndLeaveItsQueue() throws Exception {
        pair(activity, pc);
        type(activity, "통계 정리해줘");
        Phone.until(() -> chatHas(activity, "· AI가 받음") && chatHas(activity, "생각 중"));
        pc.command("정리했어요");
        Phone.until(() -> chatHas(activity, "정리했어요") && !chatHas(activity, "생각 중"));

        pc.command("/card 주간 보고|완료|세 건을 마쳤어요");
        Phone.until(() -> chatHas(activity, "📨  주간 보고"));
        assertFalse(chatHas(activity, "세 건을 마쳤어요"));
        ((View) Views.find(activity.chatList, "📨  주간 보고").getParent().getParent()).performClick();
        assertTrue(chatHas(activity, "세 건을 마쳤어요"));

        pc.command("/html <p>표</p>");
        Phone.until(() -> chatHas(activity, "결과 보기"));
        Views.find(activity.chatList, "결과 보기").performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        assertNotNull(Views.collect(page.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0));
        Views.find(page.getWindow().getDecorView(), "닫기").performClick();
        assertFalse(page.isShowing());

        File photo = new File("target/pc-test/reply.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pc.command("/photo " + photo.getPath());
        Phone.until(() -> !Views.collect(activity.chatList, ImageView.class, new ArrayList<>()).isEmpty());
        Phone.until(() -> pc.queued().isEmpty());

        pc.command("/wipe");
        Phone.until(activity::isFinishing);
        assertNull(activity.storage.getString("dev", null));
        assertFalse(chatHas(activity, "생각 중"));
    }

    @Test
    public void aReplyWhoseSignatureFailsIsDropped() throws Exception {
        pair(activity, pc);
        Phone.until(() -> dotColor(activity) == 0xFF4CC46A);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        activity.storage.putString("cmd_pub", Base64.getEncoder().encodeToString(kpg.generateKeyPair().getPublic().getEncoded()));
        pc.command("가짜일 수도 있는 답");
        Phone.until(() -> dotColor(activity) == 0xFFB9B9B0);
        assertFalse(chatHas(activity, "가짜일 수도 있는 답"));
        assertEquals(1, pc.queued().size());
    }
}
