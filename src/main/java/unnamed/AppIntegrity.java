/*
 * Collects device and app integrity signals and checks self-updates against one pinned release
 * certificate hash. collectThreatReasons builds a list of reason strings, each starting with
 * either a blocking prefix or a warning prefix. containsBlockingReason then decides from that
 * prefix alone whether the caller must stop. Both the app signature check (through getSigningHash)
 * and verifyUpdateApk compare signer hashes with the same pinned constant. verifyUpdateApk must
 * approve an APK before installApk streams it into a PackageInstaller session, whose status is
 * delivered to MainActivity. createBanner is a standalone drawing helper.
 */
package unnamed;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Debug;

import com.galtalor.kit.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class AppIntegrity {
    /**
     * Compared with plain, case-sensitive equals, so the sentinel results "multi", "bad" and "err"
     * of getSigningHash can never match it.
     */
    private static final String RELEASE_CERT_SHA256 =
        "1652056c075c86d2f996d85d6152631163ab5182b2c2922cf8e1edc60231cc20";

    /** Есть ли среди причин блокирующая (начинается с «막음») */
    public static boolean containsBlockingReason(ArrayList<String> reasons) {
        for (String r : reasons) {
            // Only the prefix counts, so warning entries such as the six-month security patch note
            // never block; an empty list returns false.
            if (r.startsWith("막음")) return true;
        }
        return false;
    }

    // SHA-256 сертификата подписи в hex; несколько подписантов — «multi»,
    // история подписи не из одного сертификата — «bad», ошибка — «err»
    public static String getSigningHash(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // Checked before the history is read, so an app with several signers never reaches
            // hashing.
            if (pi.signingInfo.hasMultipleSigners()) return "multi";
            Signature[] certs = pi.signingInfo.getSigningCertificateHistory();
            // After a key rotation the history holds more than one certificate, so any rotated app
            // also yields "bad" here.
            if (certs == null || certs.length != 1) return "bad";
            byte[] d = MessageDigest.getInstance("SHA-256").digest(certs[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits (0x0a gives "0a"), so a SHA-256 digest
            // becomes 64 characters.
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Any failure maps to a sentinel that cannot equal the pinned hash, so callers treat
            // it as a signature mismatch.
            return "err";
        }
    }

    /** Проверка скачанного APK обновления: null — можно ставить, иначе текст причины */
    public static String verifyUpdateApk(Context ctx, File apk, String expectedSha256) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // подписи из архива APK
        PackageManager pm = ctx.getPackageManager();
        // Parses the archive without installing it; a file that cannot be parsed gives null and
        // the first message.
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (pi == null || pi.signingInfo == null) return "설치 파일을 못 읽어요";
        // With several signers the current content signers are hashed; otherwise the history is
        // used, so a rotated single-signer APK yields more than one hash and fails the final
        // length-1 check.
        Signature[] signers = pi.signingInfo.hasMultipleSigners()
            ? pi.signingInfo.getApkContentsSigners()
            : pi.signingInfo.getSigningCertificateHistory();
        String[] newSigHashes = new String[signers.length];
        for (int i = 0; i < signers.length; i++) {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(signers[i].toByteArray());
            newSigHashes[i] = CommandApiClient.toHex(d);
        }
        // Version code of the copy now installed, used for the downgrade check below.
        PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), 0);
        long installedVersion = installed.getLongVersionCode();
        // SHA-256 самого файла
        String computedSha;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(apk)) {
            // Hashes in 64 KB chunks, so the APK is never held in memory whole.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        computedSha = CommandApiClient.toHex(md.digest());
        final String sha = expectedSha256;
        final String errMsg;
        // The checks run in order and the first failure sets the message. A null or malformed
        // expected hash gets the same text as a mismatch, and the pattern accepts only lowercase
        // hex. For example, an equal version code reports the version message even when the signer
        // is also wrong.
        if (sha == null || !sha.matches("[0-9a-f]{64}")) { errMsg = "해시가 달라요"; }
        else if (!sha.equals(computedSha)) { errMsg = "해시가 달라요"; }
        else if (!ctx.getPackageName().equals(pi.packageName)) { errMsg = "다른 앱이에요"; }
        // понижение или та же версия
        else if (pi.getLongVersionCode() <= installedVersion) { errMsg = "더 낮거나 같은 버전이에요"; }
        else if (newSigHashes.length == 1 && RELEASE_CERT_SHA256.equals(newSigHashes[0])) { errMsg = null; }
        else { errMsg = "서명이 달라요(가짜 업데이트)"; }
        // null means every check passed and the file may be installed.
        return errMsg;
    }


    /**
     * Every check runs no matter what earlier ones found, so the list can hold several reasons in
     * the order of the checks. Only the patch-age check can add a non-blocking entry.
     */
    public static ArrayList<String> collectThreatReasons(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        // 0. Подпись приложения не совпадает с официальной
        String sig = getSigningHash(ctx);
        // getSigningHash sentinels always fail this comparison, so a read error is reported as a
        // foreign signature.
        if (!RELEASE_CERT_SHA256.equals(sig))
            out.add("막음: 앱 서명이 다름(변조·가짜 APK)");
        // 1. Отладочная сборка
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            out.add("막음: 디버그 빌드");
        // 2. Отладчик подключён или ожидается
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger())
            out.add("막음: 디버거 붙음");
        // 3. Явные следы рута / test-keys
        String tags = Build.TAGS;
        // Build properties are checked first. The file probes run only when these found nothing,
        // and the loop stops at the first existing path.
        boolean rooted = (tags != null && tags.contains("test-keys"))
                || "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
        if (!rooted) {
            String[] paths = {"/system/bin/su","/system/xbin/su","/sbin/su","/system/su",
                "/su/bin/su","/data/local/su","/data/local/xbin/su","/data/local/bin/su",
                "/system/app/Superuser.apk","/data/adb/magisk","/sbin/.magisk",
                "/system/bin/.ext/.su","/data/adb/ksu","/data/adb/ap"};
            for (String p : paths) if (new File(p).exists()) { rooted = true; break; }
        }
        if (rooted) out.add("막음: 루팅 흔적");
        // 4. Эмулятор
        String fp = (Build.FINGERPRINT + Build.MODEL + Build.PRODUCT + Build.HARDWARE
            + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        // The joined fields are lowercased for case-insensitive substring matches. The "generic"
        // test instead runs on the raw fingerprint and is case-sensitive.
        if (Build.FINGERPRINT.startsWith("generic") || fp.contains("emulator")
                || fp.contains("sdk_gphone") || fp.contains("goldfish") || fp.contains("ranchu")
                || fp.contains("vbox") || fp.contains("genymotion") || fp.contains("bluestacks")
                || fp.contains("nox"))
            out.add("막음: 에뮬레이터");
        // 5. Следы hooking-фреймворков в /proc/self/maps
        try (BufferedReader br = new BufferedReader(
                new FileReader("/proc/self/maps"))) {
            String line;
            // The break adds at most one hooking entry however many mapped lines match. An
            // unreadable maps file adds nothing.
            while ((line = br.readLine()) != null) {
                String s = line.toLowerCase(Locale.ROOT);
                if (s.contains("frida") || s.contains("gadget") || s.contains("xposed")
                        || s.contains("lsposed") || s.contains("substrate")) {
                    out.add("막음: 후킹 도구(Frida 등) 흔적");
                    break;
                }
            }
        } catch (Exception ignored) { /* нет доступа к /proc — не считаем */ }
        // 6. Нет экранной блокировки
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts the same as having no secure lock screen.
        if (km == null || !km.isDeviceSecure())
            out.add("막음: 폰 화면 잠금(PIN·지문)이 없음 — 설정 후 다시 열기");
        // 7. Устаревший патч безопасности: >2 лет — блок, >6 месяцев — замечание
        long stale;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .parse(Build.VERSION.SECURITY_PATCH);
            // Age in whole days, truncated by integer division: 800 days gives a blocking entry,
            // 200 a warning, and exactly 180 nothing.
            stale = (System.currentTimeMillis() - d.getTime()) / 86_400_000L;
        } catch (Exception e) { stale = 9999; }   // битая строка → считаем плохо
        // An unparsable patch string sets the age to 9999, which is over 730, so it blocks.
        if (stale > 730) out.add("막음: 보안 패치가 2년 넘음(" + Build.VERSION.SECURITY_PATCH + ")");
        else if (stale > 180) out.add("주의: 보안 패치가 6개월 넘음(" + Build.VERSION.SECURITY_PATCH + ")");
        return out;
    }

    /** Установка APK через сессию PackageInstaller */
    public static void installApk(Context ctx, File apk) throws IOException {
        // The session API installs from a file the app has written itself, with no separate viewer
        // intent.
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package name.
        sp.setAppPackageName(ctx.getPackageName());
        int sid = installer.createSession(sp);
        try (PackageInstaller.Session s = installer.openSession(sid)) {
            // The full length is declared up front from the file size, and the bytes are then
            // copied in 64 KB chunks.
            try (OutputStream o = s.openWrite("oizi", 0, apk.length());
                 InputStream i = new FileInputStream(apk)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = i.read(buf)) > 0) o.write(buf, 0, n);
                // Flushes the written bytes to storage before the session is committed.
                s.fsync(o);
            }
            // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_MUTABLE lets
            // the installer add its status extras to the intent MainActivity receives.
            PendingIntent pi = PendingIntent.getActivity(ctx, 7,
                new Intent(ctx, MainActivity.class).setAction("com.galtalor.kit.INSTALL_STATUS"),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The commit happens inside the try block, so the session is closed only after it is
            // handed to the installer.
            s.commit(pi.getIntentSender());
        }
    }

    /** Картинка 1080×height: градиент и надпись «▶ 썸네일» */
    public static Bitmap createBanner(int height) {
        // Width is fixed at 1080; a height of zero or less makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // The gradient runs diagonally from the top-left to the bottom-right corner and clamps
        // outside it.
        p.setShader(new LinearGradient(0, 0, 1080, height, 0xFF22361C, 0xFFE8B53A, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1080, height, p);
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is 12% of the height. For height 600 that is 72 px, drawn from x 324 with its
        // baseline at y 330.
        t.setColor(0xFFFFFFFF); t.setTextSize(height * 0.12f); t.setFakeBoldText(true);
        c.drawText("▶ 썸네일", 1080 * 0.3f, height * 0.55f, t);
        return b;
    }

}
