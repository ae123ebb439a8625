/*
 * Runs one of several jobs chosen by kind, with target and payload cast to the types that kind
 * expects, so a mismatched pair throws ClassCastException. Kind 0 is the background server poll
 * for CheckJob. Kind 1 shrinks a picked photo to JPEG and posts the result to the main handler as
 * a MediaTask. Kind 2, kind 3 and the default case change views directly, which Android allows
 * only on the thread that created them.
 */
package unnamed;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.kit.CheckJob;
import com.galtalor.kit.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target, payload;

    public TaskRunnable(Object target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                CheckJob cj = (CheckJob) target;
                JobParameters p = (JobParameters) payload;
                try {
                    // Nothing is polled until a "dev" value has been stored in the keystore-backed
                    // store.
                    KeystoreHelper vault = new KeystoreHelper(cj);
                    // опрос только при сохранённом «dev»
                    if (vault.getString("dev", null) != null) {
                        // при блокирующих признаках угрозы сервер не опрашиваем
                        ArrayList<String> threats = AppIntegrity.collectThreatReasons(cj);
                        // Only blocking entries stop the poll; warning-only lists still reach the
                        // server.
                        if (!AppIntegrity.containsBlockingReason(threats)) {
                            // текущий код версии — для проверки обновления
                            long current = cj.getPackageManager()
                                    .getPackageInfo(cj.getPackageName(), 0).getLongVersionCode();
                            // The client is built with the current signing hash and version code,
                            // so the server sees both.
                            CommandApiClient api = new CommandApiClient(vault, AppIntegrity.getSigningHash(cj), (int) current);
                            JSONObject r = api.fetchNext();
                            // optString returns "" when the field is absent, so no notification is
                            // shown.
                            if ("reply".equals(r.optString("kind"))) {
                                cj.showNotification(1, "새 답이 왔어요", "오이지를 열어 확인하세요");
                            }
                            JSONObject u = r.optJSONObject("update");
                            // A missing versionCode reads as 0, which can never exceed the
                            // installed code.
                            if (u != null && u.optLong("versionCode") > current) {
                                cj.showNotification(2, "오이지 업데이트가 있어요",
                                    "앱을 열어 '업데이트'를 눌러 주세요");
                            }
                        }
                    }
                } catch (Exception ignored) { /* фоновая проверка: тихий отказ */ }
                // Reached on every path because the catch swallows errors. The false argument
                // tells the scheduler not to reschedule.
                cj.jobFinished(p, false);
                return;
            }
            case 1: {
                // сжать и переслать фото
                Uri uri = (Uri) payload;
                MainActivity ma = (MainActivity) target;
                try {
                    byte[] bytes;
                    // Returning from inside this block still closes the stream through
                    // try-with-resources.
                    try (InputStream in = ma.getContentResolver().openInputStream(uri)) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            bos.write(buf, 0, n);
                            // предел размера исходного файла
                            if (bos.size() > 30000000) {
                                // The limit is checked after each write, so the buffer may briefly
                                // hold up to 30,000,000 bytes plus one 64 KB chunk.
                                ma.postStatus("사진이 너무 커요"); return;
                            }
                        }
                        bytes = bos.toByteArray();
                    }
                    // проверка размеров по заголовку БЕЗ декода (защита от decompression bomb —
                    //    декод сверхбольшого изображения съел бы память)
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // A bounds-only decode of non-image bytes leaves the sizes unset or
                    // non-positive.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        ma.postStatus("사진을 못 읽음"); return;
                    }
                    // The long multiply avoids int overflow; for example, 10000×7000 is 70,000,000
                    // pixels and is rejected.
                    if ((long) bounds.outWidth * bounds.outHeight > 60_000_000L) {
                        ma.postStatus("사진이 너무 커요"); return;
                    }
                    // декод с inSampleSize: большие фото читаются уменьшёнными по памяти и CPU
                    int sample = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = sample;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;   // вдвое меньше ARGB
                    Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    if (src == null) { ma.postStatus("사진을 못 읽음"); return; }
                    // вписываем в квадрат 1600, JPEG 85
                    int maxSide = 1600;
                    // After sampling the long side is often already at most 1600, so scale is 1
                    // and no copy is made; for example, 3000×2000 samples to 1500×1000.
                    float scale = Math.min(1f, (float) maxSide / Math.max(src.getWidth(), src.getHeight()));
                    Bitmap scaled = scale < 1f
                        ? Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale),
                            Math.round(src.getHeight() * scale), true) : src;
                    ByteArrayOutputStream jb = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 85, jb);
                    byte[] jpeg = jb.toByteArray();
                    // src is recycled only when a separate scaled copy exists, because scaled is
                    // handed on to MediaTask.
                    if (scaled != src) src.recycle();
                    ma.mainHandler.post(new MediaTask(ma, jpeg, scaled, 0));
                } catch (Exception e) {
                    // Any failure, including a stream that cannot be opened, ends with this
                    // generic status.
                    ma.postStatus("사진 못 보냄");
                }
                return;
            }
            case 2: {
                // убрать карточку из FrameLayout
                ((FrameLayout) target).removeView((LinearLayout) payload);
                return;
            }
            case 3: {
                // подсказка о новой версии
                MainActivity ma = (MainActivity) target;
                // A missing name gives an empty string, and the tip is still shown.
                String newVer = ((JSONObject) payload).optString("name", "");
                ma.hideEmptyState();
                TextView tip = ma.createTextView("새 버전 " + newVer + " 이 있어요  ·  업데이트",
                    14, ma.borderColor, ma.semiboldFont);
                tip.setPadding(ma.dp(16), ma.dp(12), ma.dp(16), ma.dp(12));
                tip.setBackground(ma.makeCardBackground());
                // Tapping the tip runs ClickAction kind 0 with this view.
                tip.setOnClickListener(new ClickAction(ma, tip, 0));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tp.topMargin = ma.dp(8);
                ma.chatList.addView(tip, tp);
                ma.scrollToBottom(false);
                return;
            }
            default: {
                // заменить хвост после « · » новым текстом
                TextView tv = (TextView) target;
                String back = tv.getText().toString();
                // With sep > 0, a separator at index 0 is not treated as a tail. "Sent · 1s" with
                // payload "2s" becomes "Sent · 2s", and plain "Sent" also becomes "Sent · 2s".
                int sep = back.indexOf(" · ");
                tv.setText((sep > 0 ? back.substring(0, sep) : back) + " · " + (String) payload);
            }
        }
    }
}
