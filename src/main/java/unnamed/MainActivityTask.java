/*
 * Runs one job against a MainActivity, picked by the integer action code given at construction.
 * Action 0 is a polling loop that fetches server responses, posts UI work to the activity's main
 * handler, acknowledges each reply it processes, and clears the activity's polling flag when it
 * stops. The other codes do the following: reload saved chat history, add a voice-pack link,
 * rotate keystore key pairs against a server challenge, download and verify an update package, or
 * fill the chat with a sample conversation. Case 8 reaches case 2 by posting a new task to the
 * main handler.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalor.kit.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both fields are final, so an instance always repeats the same action for the same activity.
 */
public final class MainActivityTask implements Runnable {
	public final int action;
	public final MainActivity activity;

	public MainActivityTask(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		final MainActivity activity = this.activity;
		// Any code not listed here falls through to the default branch, which builds a sample
		// conversation.
		switch (this.action) {
			case 0:
				// Polls the server until the screen is left, the pairing ends or the keys are wiped.
				while (activity.resumed && activity.paired && !activity.destroyed) {
					try {
						JSONObject response = activity.api.fetchNext();
						// Posted after every successful fetch; the generic catch below posts the
						// same task type with false instead of true.
						activity.mainHandler.post(new UiUpdateTask(activity, true, 1));
						JSONArray delivered = response.optJSONArray("delivered");
						if (delivered != null) {
							for (int index = 0; index < delivered.length(); index++) {
								String messageId = delivered.optString(index);
								TextView statusView = activity.viewsById.get(messageId);
								// Skips ids that have no view on screen and views that already end
								// with the delivered marker, so each status text is rewritten at
								// most once.
								if (statusView != null && !statusView.getText().toString().endsWith("AI가 받음")) {
									activity.updateMessageText(messageId, "AI가 받음");
								}
							}
						}
						// A reply never counts as busy, and the reply branch posts false again in
						// case an earlier response had set it.
						boolean busy = response.optBoolean("busy") && !"reply".equals(response.optString("kind"));
						activity.mainHandler.post(new UiUpdateTask(activity, busy, 0));
						activity.handleUpdateInfo(response.optJSONObject("update"));
						String kind = response.optString("kind");
						if (kind.equals("reply")) {
							activity.mainHandler.post(new UiUpdateTask(activity, false, 0));
							// When a blocking service is found, the reply is neither shown nor
							// acknowledged. The notice appears once until a reply gets through and
							// resets the flag. The loop then waits 5 seconds and skips the
							// 3-second sleep at the bottom.
							String blockingService = activity.findBlockingAccessibilityService();
							if (blockingService != null) {
								if (!activity.accessibilityWarned) {
									activity.accessibilityWarned = true;
									activity.addNotice("답이 왔지만 다른 앱 접근성 서비스("
											+ blockingService
											+ ")가 켜져 있어 가렸어요. 끄면 보여요.");
								}
								Thread.sleep(5000L);
								continue;
							}
							activity.accessibilityWarned = false;
							JSONObject card = response.optJSONObject("card");
							String text = response.optString("text");
							if (card != null) {
								String title = MainActivity.sanitize(card.optString("title"));
								String status = MainActivity.sanitize(card.optString("status"));
								String body = MainActivity.sanitize(text);
								long now = System.currentTimeMillis();
								Handler handler = activity.mainHandler;
								handler.post(new MessageCardTask(activity, title, status, now, body));
							} else if (!text.isEmpty()) {
								activity.addNotice(MainActivity.sanitize(text));
							}
							VoiceSession session = activity.chatSession;
							if (session != null && session.active && !text.isEmpty()) {
								String spoken = MainActivity.sanitize(text);
								activity.mainHandler.post(new PairTask(activity, spoken, 2));
							}
							// A JSON null reads back through optString as the text "null", so that
							// text is rejected along with the empty string.
							String html = response.optString("html", "");
							if (!html.isEmpty() && !"null".equals(html)) {
								activity.mainHandler.post(new PairTask(activity, html, 0));
							}
							String photo = response.optString("photo", "");
							// The encoded length is capped before decoding so that an oversized
							// payload is never turned into a byte array.
							if (!photo.isEmpty() && photo.length() < 5000000) {
								byte[] photoBytes = Base64.decode(photo, Base64.DEFAULT);
								BitmapFactory.Options options = new BitmapFactory.Options();
								// A bounds-only decode reads the dimensions without allocating
								// pixels; data that cannot be decoded leaves outWidth at zero or
								// below, so it is skipped.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
								int outWidth = options.outWidth;
								if (outWidth > 0) {
									int outHeight = options.outHeight;
									if (outHeight > 0 && outWidth <= 8000 && outHeight <= 8000) {
										// Halve the sample size until the longer side fits in 1600 px.
										int sampleSize;
										// Integer division keeps doubling the sample size. For
										// example, a 4000×3000 photo gives 4000, then 2000, then
										// 1000 at a sample size of 4, which fits under 1600.
										for (sampleSize = 1; Math.max(options.outWidth, options.outHeight) / sampleSize > 1600; sampleSize *= 2) {}
										options.inJustDecodeBounds = false;
										options.inSampleSize = sampleSize;
										// RGB_565 stores 2 bytes per pixel instead of the 4 used
										// by ARGB_8888, halving the memory of the decoded bitmap.
										options.inPreferredConfig = Bitmap.Config.RGB_565;
										Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
										if (photoBitmap != null) {
											activity.mainHandler.post(new BitmapSaveTask(activity, photoBitmap, 0));
										}
									}
								}
							}
							// The reply is acknowledged only after all its parts are queued, and
							// the continue fetches the next response at once, without the 3-second
							// wait.
							activity.acknowledge(response.optString("id"));
							continue;
						}
						if (kind.equals("wipe")) {
							// The wipe request is acknowledged before the keys are removed, and
							// the break then ends polling.
							activity.acknowledge(response.optString("id"));
							activity.wipeKeys();
							break;
						}
					} catch (DisconnectedException e) {
						activity.onPcDisconnected();
						break;
					} catch (Exception e) {
						activity.mainHandler.post(new UiUpdateTask(activity, false, 1));
					}
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
						break;
					}
				}
				// Every break out of the loop, as well as the loop condition turning false,
				// reaches this line.
				activity.polling = false;
				return;
			case 1:
				try {
					// Missing or malformed stored history falls back to an empty array. Entries
					// that are not objects are skipped, and each remaining entry becomes one
					// bubble.
					activity.history = new JSONArray(activity.storage.getString("hist", "[]"));
				} catch (Exception e) {
					activity.history = new JSONArray();
				}
				for (int index = 0; index < activity.history.length(); index++) {
					JSONObject entry = activity.history.optJSONObject(index);
					if (entry != null) {
						activity.addChatBubble(entry.optString("x"), entry.optBoolean("m"), entry.optLong("t"),
								entry.optString("id"), entry.optString("s"));
					}
				}
				return;
			case 2:
				TextView voicePackLink = activity.createTextView("⚙  한국어 음성 팩 받으러 가기",
						14.0f, activity.accentColor, activity.regularFont);
				voicePackLink.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
				voicePackLink.setBackground(activity.makeChipBackground());
				// Action 8 on the click listener leads back here through the task's case 8, which
				// re-posts this case to the main handler.
				voicePackLink.setOnClickListener(new ActionClickListener2(activity, 8));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = activity.dp(8);
				activity.chatList.addView(voicePackLink, params);
				activity.scrollToBottom(false);
				return;
			case 3:
				this.activity.showSettingsDialog();
				return;
			case 4:
				Toast.makeText(activity, "Lumo 데이터·키를 지웠어요", Toast.LENGTH_LONG).show();
				activity.finishAndRemoveTask();
				return;
			case 5:
				VoiceSession session = activity.chatSession;
				// The recognizer restarts only for an active session, and the speech timestamp is
				// reset first, so the wait for speech counts from this restart.
				if (session.active) {
					session.lastSpeechTime = System.currentTimeMillis();
					activity.chatSession.startRecognizer();
				}
				return;
			case 6:
				// Both aliases share one timestamp suffix, which keeps the read and send key pairs
				// identifiable as a pair.
				String stamp = Long.toString(System.currentTimeMillis());
				String readAlias = "oizi_read_" + stamp;
				String sendAlias = "oizi_send_" + stamp;

				try {
					// The server's challenge is decoded from its "ch" field and passed into the
					// generation of both key pairs.
					byte[] challenge = Base64.decode(CommandApiClient.parseResponse(activity.api.postRequest("/rotate-challenge", "{}".getBytes("UTF-8")))
							.getString("ch"), Base64.NO_WRAP);

					KeystoreHelper.generateEcKeyPair(readAlias, challenge);
					KeystoreHelper.generateEcKeyPair(sendAlias, challenge);

					JSONObject json = new JSONObject();
					json.put("pub", KeystoreHelper.getPublicKeyBase64(readAlias));
					json.put("chain", KeystoreHelper.getCertificateChain(readAlias));
					json.put("spub", KeystoreHelper.getPublicKeyBase64(sendAlias));
					json.put("schain", KeystoreHelper.getCertificateChain(sendAlias));

					byte[] payload = json.toString().getBytes("UTF-8");
					// The public keys and certificate chains go to a dialog task on the main
					// thread along with both aliases. If any step fails, both aliases are deleted
					// so that no half-made pair is left behind.
					activity.mainHandler.post(new DialogTask(activity, payload, readAlias, sendAlias, 2));
				} catch (Exception e) {
					KeystoreHelper.deleteKey(readAlias);
					KeystoreHelper.deleteKey(sendAlias);
					activity.addNotice("키 바꾸기 실패: " + e.getMessage());
				}
				return;
			case 7:
				this.activity.wipeKeys();
				return;
			case 8:
				this.activity.mainHandler.post(new MainActivityTask(this.activity, 2));
				return;
			case 9:
				VoiceSession callSession = activity.chatSession;
				if (callSession != null && callSession.active && activity.lastSentAt > 0L
						&& System.currentTimeMillis() - activity.lastSentAt >= 180000L) {
					activity.chatSession.endSession("답을 3분 기다려 통화 모드를 껐어요(답은 글로 와요)");
				}
				return;
			case 10:
				JSONObject pending = activity.pendingUpdate;
				if (pending != null) {
					File updateDir = new File(activity.getCacheDir(), "upd");
					updateDir.mkdirs();
					File apk = new File(updateDir, "lumo.apk");
					try {
						// Without install permission, the system settings screen is opened, and
						// updateNotified is reset so that the update can be offered again later.
						if (!activity.getPackageManager().canRequestPackageInstalls()) {
							activity.postStatus("설치 권한이 필요해요: 열리는 화면에서 '루모' 허용만 켜 주세요");
							activity.launchingExternal = true;
							activity.startActivity(new Intent(
									Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
									Uri.parse("package:" + activity.getPackageName())));
							activity.updateNotified = false;
						} else {
							// The size from the update info is capped at 60,000,000 bytes before
							// it is handed to the download.
							activity.api.downloadApk(apk, Math.min(pending.optLong("size"), 60000000L));
							// A non-null result means verification failed; the file is deleted and
							// the reason is shown instead of installing.
							String problem = AppIntegrity.verifyUpdateApk(activity, apk, pending.optString("sha256"));
							if (problem != null) {
								apk.delete();
								activity.addNotice("업데이트를 막았어요 — ".concat(problem));
							} else {
								AppIntegrity.installApk(activity, apk);
							}
						}
					} catch (Exception e) {
						// Any failure deletes the partial file and resets updateNotified so that
						// the update can be retried.
						apk.delete();
						activity.postStatus("업데이트 못 받음");
						activity.updateNotified = false;
					}
				}
				return;
			case 11:
				activity.checkConnection();
				return;
			default:
				// Fills the chat with a sample conversation for the scene given in the intent.
				int scene = activity.getIntent().getIntExtra("scene", 1);
				long now = System.currentTimeMillis();
				Handler handler = activity.mainHandler;
				switch (scene) {
					case 1:
						activity.addChatBubble("오늘 수익 통계랑 유입통계 정리해줘",
								true, now - 120000L, "d1", "AI가 받음");
						activity.addChatBubble("**오늘 요약** (예시)\n1. 수익 128,400원 — 어제보다 +12%\n2. 유입 3,210명, 그중 클릭 유입 41%\n3. 가장 잘된 글: '○○ 자연휴양림 예약 방법'",
								false, now - 60000L, null, null);
						// The chart is drawn into a fresh 1080×720 bitmap. The title sits 54 px
						// from the left edge (5% of the width).
						Bitmap chart = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(chart);
						canvas.drawColor(Color.WHITE);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(0xFF7C8673);
						float height = 720;
						paint.setTextSize(0.07f * height);
						float width = 1080;
						float left = width * 0.05f;
						canvas.drawText("통계판 · 최근 7일 (예시)", left, 0.12f * height, paint);
						float[] barValues = {0.4f, 0.55f, 0.48f, 0.7f, 0.62f, 0.88f, 1.0f};
						// Seven bars share 90% of the width, about 138.9 px each, with a 15% gap
						// on both sides. The last bar (value 1.0) rises 504 px above its bottom at
						// 662.4 px and is drawn in the darker colour.
						float barWidth = width * 0.9f / 7.0f;
						for (int n = 0; n < 7; n++) {
							paint.setColor(n == 6 ? 0xFF3E7530 : 0xFF8CC46E);
							float bottom = height * 0.92f;
							float top = bottom - barValues[n] * height * 0.7f;
							float gap = 0.15f * barWidth;
							canvas.drawRoundRect(n * barWidth + left + gap, top, (n + 1) * barWidth + left - gap, bottom,
									12.0f, 12.0f, paint);
						}
						activity.addImageBubble(chart, false);
						break;
					case 2:
						activity.addChatBubble("클립 현황", true, now - 90000L, "d2", "AI가 받음");
						activity.addChatBubble("오늘 클립 **17개** 올라갔어요 (예시)\n- 계정A 7/7\n- 계정B 6/7 (1개 남음)\n- 계정C 4/7 (3개 남음)\n남은 4개는 오후 6시까지 마칠게요.",
								false, now - 30000L, null, null);
						// Card, HTML and busy updates go through the handler, as in the polling
						// path, so they run after the bubbles added directly above.
						handler.post(new PairTask(activity, "<p>예시</p>", 0));
						handler.post(new UiUpdateTask(activity, true, 0));
						break;
					case 3:
						activity.addImageBubble(AppIntegrity.createBanner(600), true);
						activity.addChatBubble("이 썸네일 괜찮아? 글자 더 키울까", true, now - 100000L, "d3", "AI가 받음");
						activity.addChatBubble("사진 봤어요. 제목 글자가 아래 1/3에 걸려 작게 보여요.\n1. 글자 크기 1.4배\n2. 위쪽으로 올리기\n3. 배경 대비 더 진하게\n고친 시안 보내 드릴게요.",
								false, now - 40000L, null, null);
						break;
					case 4:
						activity.addChatBubble("영포티 다음 편 ㄱㄱ", true, now - 3600000L, "d4", "AI가 받음");
						activity.addChatBubble("맡았어요. 릴스총괄팀에 넘겼어요.", false, now - 3500000L, null, null);
						// Card timestamps are set in the past relative to now, so the cards sort
						// between the bubbles around them by time.
						handler.post(new MessageCardTask(activity, "영포티 9화 대본·첫 3초", "완료",
								now - 3000000L, "대본 확정, 첫 3초 훅 통과"));
						handler.post(new MessageCardTask(activity, "영포티 9화 컷 생성·편집", "진행 중",
								now - 600000L, "컷 12장 중 9장 생성, 편집 시작"));
						activity.addImageBubble(AppIntegrity.createBanner(1350), false);
						break;
					case 5:
						// 259200000 ms is three days, so the request and its card are dated three
						// days back.
						long requestTime = now - 259200000L;
						activity.addChatBubble("적금방 11-23 실측 다시 확인해줘", true, requestTime, "d5", "AI가 받음");
						handler.post(new MessageCardTask(activity, "적금방 11-23 실측 확인", "완료", requestTime,
								"실측 2종 적재 완료, 서버 복구 확인"));
						activity.addChatBubble("비서가 오늘 2종 실측·적재를 마치고 두 가지를 물어왔어요. (예시)\n\n1. 가습기 4L: 보낸 사진은 그린인데 링크 기본 색이 화이트라 우선 화이트 대표 이미지로 올렸대요. 화이트 그대로 둘지, 그린으로 바꿀지 알려 달래요.\n2. 무선청소기: 화면가가 168,000원(10원 차이)이라 168,000원으로 맞췄고, 깨진 이미지 주소는 상품 페이지 대표 이미지로 정상 적용했대요.",
								false, now - 20000L, null, null);
						break;
					case 6:
						activity.addChatBubble("오늘 통계 알려줘", true, now - 50000L, "d6", "PC에 전함");
						handler.post(new UiUpdateTask(activity, true, 0));
						// This scene ends by opening the settings dialog over a pending message.
						activity.showSettingsDialog();
						break;
					default:
						break;
				}
				return;
		}
	}
}
