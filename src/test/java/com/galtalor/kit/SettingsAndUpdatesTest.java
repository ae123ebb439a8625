/*
 * Exercises the settings dialog behind the device credential, and key rotation and wiping through
 * the 관리 list. It also covers the update path from offer to signature refusal, the background job
 * held back by the integrity check, install-status notices and threat reasons. Settings are
 * reached by clicking the tab-2 listener; when the lock is secure, the credential request is then
 * answered through the activity shadow, and manage chains on into the dialog's neutral button and
 * list. Dialogs are always read as the latest one Robolectric recorded, so each step depends on
 * the step before it having opened one. Tests that need the PC wrap it in PcSession; the rest
 * start the activity or call AppIntegrity directly.
 */
package com.galtalor.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pc.PcStandIn;
import unnamed.AppIntegrity;
import unnamed.KeystoreHelper;
import unnamed.TabSelectListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, key rotation and wipe, self-update, the background check, install notices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndUpdatesTest {
    static Dialog latest() {
        // This is null until some dialog has been shown; one test relies on that to tell that
        // settings stayed closed.
        return ShadowDialog.getLatestDialog();
    }

    static void tapSettingsTab(MainActivity a) {
        Views.withListener(a.getWindow().getDecorView(), l -> l instanceof TabSelectListener t && t.index == 2).performClick();
        Phone.idle(10);
    }

    static List<Switch> switches() {
        // Tests address the switches of the latest dialog by their index in layout order.
        return Views.collect(latest().getWindow().getDecorView(), Switch.class, new ArrayList<>());
    }

    @Test
    public void settingsOpenAfterTheDeviceCredentialAndKeepTheSwitches() {
        MainActivity activity = Phone.start(Phone.intent());
        // With a secure lock, the settings tab asks for the device credential before opening
        // anything.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        tapSettingsTab(activity);
        assertNull(latest());
        org.robolectric.shadows.ShadowActivity.IntentForResult unlock = shadowOf(activity).getNextStartedActivityForResult();
        // The credential screen is started with request code 3, and its result is answered through
        // that recorded intent.
        assertEquals(3, unlock.requestCode);
        shadowOf(activity).receiveResult(unlock.intent, Activity.RESULT_OK, null);
        Phone.idle(10);
        switches().get(0).performClick();
        switches().get(2).performClick();
        // Switch 0 is stored as the string "1" under tts_on. tts_headset is read with default "0",
        // so this holds whether it stayed "0" or was never written.
        assertEquals("1", activity.storage.getString("tts_on", null));
        assertEquals("0", activity.storage.getString("tts_headset", "0"));
        latest().dismiss();

        tapSettingsTab(activity);
        // The credential prompt opens no new dialog, so first is still the one dismissed above.
        Dialog first = latest();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Phone.idle(10);
        // A cancelled credential leaves that same dialog as the latest one, so settings did not
        // open.
        assertTrue(latest() == first);
        tapSettingsTab(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Phone.idle(10);
        // Reopened settings show the stored state: switches 0 and 2 on, switch 1 off, and
        // tts_notlocked reads true.
        assertTrue(switches().get(0).isChecked());
        assertFalse(switches().get(1).isChecked());
        assertTrue(switches().get(2).isChecked());
        assertTrue(activity.getBooleanPref("tts_notlocked"));
    }

    @Test
    public void settingsOpenAtOnceInDemoModeOrWithoutASecureLock() {
        MainActivity plain = Phone.start(Phone.intent());
        tapSettingsTab(plain);
        // With no secure lock, settings show at once and no credential screen is started.
        assertTrue(latest().isShowing());
        assertNull(shadowOf(plain).getNextStartedActivityForResult());

        MainActivity demo = Phone.start(Phone.intent().putExtra("demo", true).putExtra("scene", 5));
        shadowOf(demo.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Dismissing the latest dialog first means isShowing below can only hold for a dialog the
        // demo's tab click opened.
        latest().dismiss();
        tapSettingsTab(demo);
        // Demo mode opens settings at once even though the lock was made secure.
        assertTrue(latest().isShowing());
        assertNull(shadowOf(demo).getNextStartedActivityForResult());
    }

    /** Settings → 관리 → the item at the given index. */
    static void manage(MainActivity a, int item) {
        // This assumes settings open without a credential prompt, as they do when no secure lock
        // is set.
        tapSettingsTab(a);
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The list must be laid out before getChildAt can return the item's view.
        Phone.idle(10);
        ListView items = ((AlertDialog) latest()).getListView();
        // The item index is passed as view, position and id alike.
        items.performItemClick(items.getChildAt(item), item, item);
    }

    static List<String> deviceKeys() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before its aliases can be read; AndroidKeyStore takes no
        // stream.
        ks.load(null);
        List<String> out = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases())) if (alias.startsWith("oizi_read_") || alias.startsWith("oizi_send_")) out.add(alias);
        return out;
    }

    @Test
    public void newDeviceKeysReplaceTheOldOnesAndTheNextRequestUsesThem() throws Exception {
        try (PcSession session = new PcSession()) {
            PcStandIn pc = session.pc;
            MainActivity activity = session.activity;
            PcJobsTest.pair(activity, pc);
            // These are the stored aliases from before rotation, used to check that they are gone
            // afterwards.
            String oldRead = activity.storage.getString("alias", null);
            String oldSend = activity.storage.getString("salias", null);
            // Item 0 of the 관리 list rotates the device keys; the chat then confirms it.
            manage(activity, 0);
            Phone.until(() -> PcJobsTest.chatHas(activity, "기기 키를 새로 바꿨어요."));
            assertFalse(oldRead.equals(activity.storage.getString("alias", null)));
            List<String> keys = deviceKeys();
            // Neither old alias is left in the keystore, while the new send alias is present.
            assertFalse(keys.contains(oldRead) || keys.contains(oldSend));
            assertTrue(keys.contains(activity.storage.getString("salias", null)));
            PcJobsTest.type(activity, "새 키로 보냄");
            // A message typed after rotation still reaches the PC, so requests made with the new
            // keys are accepted.
            Phone.until(() -> pc.received().size() == 1 && PcJobsTest.chatHas(activity, "· PC에 전함"));
        }
    }

    @Test
    public void aRefusedRotationDropsTheNewKeysAndWipingClearsEverything() throws Exception {
        // The session is created outside the try, so the activity stays reachable for the wipe
        // part after the PC has stopped.
        PcSession session = new PcSession();
        MainActivity activity = session.activity;
        try (session) {
            PcJobsTest.pair(activity, session.pc);
            activity.destroyed = true;
            // These are the aliases after pairing; a refused rotation must leave exactly this set.
            java.util.Set<String> paired = new java.util.HashSet<>(deviceKeys());
            manage(activity, 0);
            // Once the new keys exist, the PC stops knowing this phone before /rotate reaches it.
            long end = System.currentTimeMillis() + 10_000;
            while (deviceKeys().size() < paired.size() + 2 && System.currentTimeMillis() < end) Thread.sleep(10);
            // The wall-time wait for two extra aliases places this write after the new keys exist
            // and before the refused request. Without the wait, the write could land too early or
            // too late.
            activity.storage.putString("dev", "0123456789abcdef");
            Phone.until(() -> PcJobsTest.chatHas(activity, "키 바꾸기 실패(401)"));
            // Once refused, the new pair is deleted and the alias set is back to what pairing
            // left.
            assertEquals(paired, new java.util.HashSet<>(deviceKeys()));
        }
        // The aliases are read before wiping, so the check below can see that they were removed.
        List<String> keys = List.of(activity.storage.getString("alias", null), activity.storage.getString("salias", null));
        // Item 1 wipes everything, after which the activity finishes.
        manage(activity, 1);
        Phone.until(activity::isFinishing);
        assertEquals("Lumo 데이터·키를 지웠어요", ShadowToast.getTextOfLatestToast());
        // No wiped alias survives, the preferences are empty and the history is cleared.
        assertTrue(Collections.disjoint(keys, deviceKeys()));
        assertTrue(activity.storage.prefs.getAll().isEmpty());
        assertEquals(0, activity.history.length());
    }

    static PackageInfo archive(String packageName, long versionCode, byte[] cert) {
        // Builds what the shadow package manager returns for an archive path: package name, long
        // version code and one signing certificate made from the cert bytes.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(cert)});
        return info;
    }

    @Test
    public void anOfferedUpdateIsDownloadedCheckedAndRefusedWithoutTheReleaseSignature() throws Exception {
        try (PcSession session = new PcSession()) {
            PcStandIn pc = session.pc;
            MainActivity activity = session.activity;
            // A downloaded update is saved under upd/lumo.apk in the cache; the last assertion
            // checks that it was deleted.
            File apk = new File(activity.getCacheDir(), "upd/lumo.apk");
            PcJobsTest.pair(activity, pc);
            File offered = new File("target/pc-test/update.apk");
            Files.write(offered.toPath(), "a newer build".getBytes());
            pc.command("/update " + offered.getPath() + " 2 1.1");
            Phone.until(() -> PcJobsTest.chatHas(activity, "새 버전 1.1 이 있어요  ·  업데이트"));
            Views.find(activity.chatList, "새 버전 1.1").performClick();
            Phone.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
            // Without install permission, the click first opens the unknown-sources settings
            // screen.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // With permission granted, the download is described as this package at version 2,
            // signed with certificate bytes 1, 2, 3. The assertions below show this fails the
            // signature check.
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive(activity.getPackageName(), 2, new byte[]{1, 2, 3}));
            // Back from the permission screen, the next poll offers the update again.
            Phone.until(() -> PcJobsTest.chatHas(activity, "새 버전 1.1"));
            android.widget.TextView tip = Views.find(activity.chatList, "새 버전 1.1");
            tip.performClick();
            // The tip's text changes at once to the downloading label, before the download
            // finishes.
            assertEquals("받는 중…", tip.getText().toString());
            Phone.until(() -> PcJobsTest.chatHas(activity, "업데이트를 막았어요 — 서명이 달라요(가짜 업데이트)"));
            // A refused update file does not stay in the cache.
            assertFalse(apk.exists());
        }
    }

    @Test
    public void updateChecksRefuseInOrderHashPackageVersionSignature() throws Exception {
        MainActivity activity = Phone.start(Phone.intent());
        File apk = new File(activity.getCacheDir(), "test.apk");
        Files.write(apk.toPath(), "build".getBytes());
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("build".getBytes()));
        // No archive info is set yet, so the file cannot be parsed and verification stops at the
        // first message.
        assertEquals("설치 파일을 못 읽어요", AppIntegrity.verifyUpdateApk(activity, apk, sha));
        String me = activity.getPackageName();
        // Each case passes the check the one before it failed, so the messages reveal the order:
        // hash, package name, version code, then signature. The hash compare is case-sensitive, so
        // an uppercase digest or one with a character swapped fails. Version code 1 is refused
        // while 2 passes on to the signature.
        Object[][] cases = {
                {sha.toUpperCase(), "other.app", 0L, "해시가 달라요"},
                {sha.replace(sha.charAt(0), sha.charAt(0) == '0' ? '1' : '0'), "other.app", 0L, "해시가 달라요"},
                {sha, "other.app", 0L, "다른 앱이에요"},
                {sha, me, 1L, "더 낮거나 같은 버전이에요"},
                {sha, me, 2L, "서명이 달라요(가짜 업데이트)"},
        };
        for (Object[] c : cases) {
            // Certificate byte 9 never matches the app's own, so the last case fails at the
            // signature.
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive((String) c[1], (Long) c[2], new byte[]{9}));
            assertEquals(c[3], AppIntegrity.verifyUpdateApk(activity, apk, (String) c[0]));
        }
    }

    @Test
    public void theBackgroundCheckStaysBehindTheIntegrityCheckAndAlwaysFinishes() {
        new KeystoreHelper(RuntimeEnvironment.getApplication()).putString("dev", "0123456789abcdef");
        CheckJob job = Robolectric.setupService(CheckJob.class);
        // true means the job's work goes on off the main thread. until waits for jobFinished, and
        // no notification may be posted, because under Robolectric the integrity check holds the
        // job back.
        assertTrue(job.onStartJob(null));
        Phone.until(() -> shadowOf(job).getIsJobFinished());
        NotificationManager notifications = job.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());

        // The notification is called directly. Its public version carries only a generic title,
        // not the message.
        job.showNotification(1, "새 답이 왔어요", "오이지를 열어 확인하세요");
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("새 답이 왔어요", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("오이지", shown.publicVersion.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void installResultsComeBackToTheAppAsNotices() {
        MainActivity activity = Phone.start(Phone.intent());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Intent status = new Intent("com.galtalor.kit.INSTALL_STATUS");
        // Statuses 1 and -1 without a confirm intent post nothing.
        activity.onNewIntent(new Intent(status).putExtra("android.content.pm.extra.STATUS", 1));
        activity.onNewIntent(new Intent(status).putExtra("android.content.pm.extra.STATUS", -1));
        assertEquals(0, shadowOf(notifications).size());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Status -1 (pending user action) carrying EXTRA_INTENT posts notification 3, whose tap
        // launches that intent.
        activity.onNewIntent(new Intent(status).putExtra("android.content.pm.extra.STATUS", -1).putExtra(Intent.EXTRA_INTENT, confirm));
        Notification ready = shadowOf(notifications).getNotification(3);
        assertEquals("오이지 업데이트 준비됨", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(confirm.getAction(), shadowOf(ready.contentIntent).getSavedIntent().getAction());

        // Status 0 (success) with ver replaces notification 3 with the updated-to-version title.
        activity.onNewIntent(new Intent(status).putExtra("android.content.pm.extra.STATUS", 0).putExtra("ver", "1.1"));
        assertEquals("오이지 1.1로 업데이트됐어요", shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void threatReasonsBlockOrOnlyWarn() {
        MainActivity activity = Phone.start(Phone.intent());
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // A patch date 200 days back is over six months but under two years, so it only warns.
        ShadowBuild.setVersionSecurityPatch(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 200 * 86_400_000L)));
        ArrayList<String> reasons = AppIntegrity.collectThreatReasons(activity);
        // The signature reason comes first and blocks. Once it is removed, the remaining warning
        // does not block.
        assertEquals(List.of("막음: 앱 서명이 다름(변조·가짜 APK)", "주의: 보안 패치가 6개월 넘음(" + android.os.Build.VERSION.SECURITY_PATCH + ")"), reasons);
        assertTrue(AppIntegrity.containsBlockingReason(reasons));
        reasons.remove(0);
        assertFalse(AppIntegrity.containsBlockingReason(reasons));

        // test-keys among the tags, a generic fingerprint and an unparsable patch date each add a
        // blocking reason. An unreadable date is reported as over two years.
        ShadowBuild.setTags("release-keys,test-keys");
        ShadowBuild.setFingerprint("generic/sdk/x");
        ShadowBuild.setVersionSecurityPatch("not a date");
        reasons = AppIntegrity.collectThreatReasons(activity);
        assertTrue(reasons.contains("막음: 루팅 흔적"));
        assertTrue(reasons.contains("막음: 에뮬레이터"));
        assertTrue(reasons.contains("막음: 보안 패치가 2년 넘음(not a date)"));
        assertNotNull(reasons);
    }
}
