package com.galtalor.kit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pc.PcStandIn;
import unnamed.ActionClickListener2;
import unnamed.TabSelectListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending a photo, the full-screen view, moving around the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosAndScreenTest {
    /**
     * Finds the view whose listener is an ActionClickListener2 with the given action and clicks
     * it. It then runs 10 ms of looper time so posted work follows, and returns the view for later
     * checks.
     */
    static View tap(MainActivity a, int action) {
        View v = Views.withListener(a.getWindow().getDecorView(), l -> l instanceof ActionClickListener2 c && c.action == action);
        v.performClick();
        Phone.idle(10);
        return v;
    }

    /** Picks content through the attach icon, as the image picker hands it back. */
    static void pick(MainActivity a, String name, InputStream content) {
        tap(a, 5);
        // The click must have started an activity for a result; answering that recorded intent is
        // what makes the app receive the pick.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The name only keeps uris apart. What matters is that the resolver's shadow serves the
        // given stream for this exact uri.
        Uri uri = Uri.parse("content://picker/" + name);
        shadowOf(a.getContentResolver()).registerInputStream(uri, content);
        // RESULT_OK with the uri as data is how a picker hands content back; the app then opens
        // the stream through its resolver.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed to PNG gives real, decodable image bytes of exactly the
        // requested size.
        Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static boolean statusShows(MainActivity a, String text) {
        View found = Views.find(a.getWindow().getDecorView(), text);
        // This is true only when a view is found and its whole text equals the string; the cast
        // assumes the found view is a TextView.
        return found != null && ((android.widget.TextView) found).getText().toString().equals(text);
    }

    @Test
    public void aPickedPhotoIsScaledAndSentToThePc() throws Exception {
        try (PcSession session = new PcSession()) {
            PcStandIn pc = session.pc;
            MainActivity activity = session.activity;
            // Pairing first gives the photo a PC to be sent to.
            PcJobsTest.pair(activity, pc);
            pick(activity, "wide.png", new ByteArrayInputStream(png(3300, 1000)));
            Phone.until(() -> statusShows(activity, "사진 전함 · PC에 전함"));
            JSONObject got = pc.received().get(0);
            assertEquals("/photo", got.getString("path"));
            byte[] jpeg = java.nio.file.Files.readAllBytes(new File(got.getString("file")).toPath());
            Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // 3300 px halves twice to 825: the first sample size at which the longer side fits 1600 px.
            assertEquals(825, sent.getWidth());
            // The height follows the same factor of 4: 1000 / 4 = 250, so the aspect ratio is
            // kept.
            assertEquals(250, sent.getHeight());
            // The sent photo also shows once in the chat list.
            assertEquals(1, Views.collect(activity.chatList, ImageView.class, new ArrayList<>()).size());
        }
    }

    /** A PNG whose header claims the given size, with no pixels behind it. */
    static byte[] pngHeader(int width, int height) {
        // The size is 8 signature bytes, plus 25 for IHDR (4 length, 4 type, 13 data, 4 CRC), plus
        // 14 for IDAT (4 + 4 + 2 + 4), which is 47. The buffer is filled exactly, so the returned
        // array has no trailing zeros.
        ByteBuffer out = ByteBuffer.allocate(8 + 25 + 14).put(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // The IHDR data is width and height as big-endian ints, then bit depth 8, colour type 2
        // (truecolour) and zero compression, filter and interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        // IDAT carries only a two-byte zlib header and no pixel data, so the file is readable as
        // far as its header.
        chunk(out, "IDAT", new byte[]{0x78, 0x01});
        return out.array();
    }

    /**
     * Writes one PNG chunk: length, type, data, then a CRC-32 over type and data but not the
     * length. ByteBuffer's default big-endian order matches what PNG requires.
     */
    static void chunk(ByteBuffer out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.putInt(data.length).put(type.getBytes()).put(data).putInt((int) crc.getValue());
    }

    @Test
    public void photosTooLargeOrUnreadableAreNotSent() {
        MainActivity activity = Phone.start(Phone.intent());
        // Paired is set by hand because no PC is started in this test.
        activity.paired = true;
        pick(activity, "huge-file", new InputStream() {
            // The 30,000,001 zero bytes are produced on demand, so no array of that size is ever
            // held.
            long left = 30_000_001L;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // The bulk read counts bytes off without writing into b, so the caller's buffer
                // keeps whatever it held. Without this override, every byte would go through
                // read() one at a time.
                if (left <= 0) return -1;
                int n = (int) Math.min(len, left);
                left -= n;
                return n;
            }
        });
        Phone.until(() -> statusShows(activity, "사진이 너무 커요"));
        Phone.idle(4000);
        // The header claims 8000 × 7501 pixels in a 47-byte file, so this refusal comes from the
        // stated dimensions, not from the file size.
        pick(activity, "huge-image", new ByteArrayInputStream(pngHeader(8000, 7501)));
        Phone.until(() -> statusShows(activity, "사진이 너무 커요"));
        Phone.idle(4000);
        // Five bytes of text are no image at all, so this pick ends on the unreadable message
        // instead of the too-large one.
        pick(activity, "not-an-image", new ByteArrayInputStream("hello".getBytes()));
        Phone.until(() -> statusShows(activity, "사진을 못 읽음"));
    }

    /**
     * Builds an event with one pointer per (x, y) pair in xy, with ids 0..n-1 in order, finger
     * tool, and pressure and size 1. downTime stays at the gesture's start while time advances, as
     * in a real event stream.
     */
    static MotionEvent touch(long downTime, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float scale(ImageView iv) {
        float[] values = new float[9];
        iv.getImageMatrix().getValues(values);
        // Only MSCALE_X is read, so this equals the zoom only while the matrix has no rotation or
        // skew.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void anImageOpensFullScreenFittedAndZooms() {
        // Demo scene 1 starts with an image already in the chat, which the test opens.
        MainActivity activity = Phone.start(Phone.intent().putExtra("demo", true).putExtra("scene", 1));
        Phone.idle(100);
        Views.collect(activity.chatList, ImageView.class, new ArrayList<>()).get(0).performClick();
        Phone.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView iv = Views.collect(dialog.getWindow().getDecorView(), ImageView.class, new ArrayList<>()).get(0);
        // The expected fit is view width over 1080, and the next check uses 720 as the image
        // height. So the image is fitted by width and centred vertically.
        float fitted = iv.getWidth() / 1080f;
        assertEquals(fitted, scale(iv), 1e-4);
        float[] values = new float[9];
        iv.getImageMatrix().getValues(values);
        // The gap above the image is half of the view height minus the scaled image height.
        assertEquals((iv.getHeight() - 720 * fitted) / 2, values[Matrix.MTRANS_Y], 0.5);

        long t = SystemClock.uptimeMillis();
        iv.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 200));
        // The second finger goes down at index 1, 100 px right of the first.
        iv.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        // Each move shifts the fingers by −10 and +200 px, so after ten moves they are at 0 and
        // 2200. The spread grows from 100 to 2200 px, 22-fold, yet the assertion expects six times
        // the fitted scale, so the zoom is held there.
        for (int i = 1; i <= 10; i++) {
            iv.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 100 - 10 * i, 200, 200 + 200 * i, 200));
        }
        assertEquals(fitted * 6, scale(iv), 1e-4);
        // Moving the fingers back to 200 px apart shrinks the spread 11-fold. That would fall
        // below the fitted scale, yet the scale stops exactly at fitted.
        for (int i = 1; i <= 10; i++) {
            iv.dispatchTouchEvent(touch(t, t + 300 + 20 * i, MotionEvent.ACTION_MOVE, 0, 200, 2200 - 200 * i, 200));
        }
        assertEquals(fitted, scale(iv), 1e-4);
        // The second finger (index 1) lifts before the final ACTION_UP ends the gesture.
        iv.dispatchTouchEvent(touch(t, t + 600, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 200, 200));
        iv.dispatchTouchEvent(touch(t, t + 610, MotionEvent.ACTION_UP, 0, 200));

        Phone.idle(1000);
        t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at (50, 50), each held 30 ms, zoom to 2.5 times the fitted scale.
        for (int tapAt : new int[]{0, 100}) {
            iv.dispatchTouchEvent(touch(t + tapAt, t + tapAt, MotionEvent.ACTION_DOWN, 50, 50));
            iv.dispatchTouchEvent(touch(t + tapAt, t + tapAt + 30, MotionEvent.ACTION_UP, 50, 50));
        }
        assertEquals(fitted * 2.5f, scale(iv), 1e-4);
        Phone.idle(1000);
        iv.getImageMatrix().getValues(values);
        float x = values[Matrix.MTRANS_X];
        t = SystemClock.uptimeMillis();
        iv.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 50, 50));
        // A one-finger drag 100 px to the right while zoomed must move the image by more than 50
        // px, so dragging pans it.
        for (int i = 1; i <= 5; i++) iv.dispatchTouchEvent(touch(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50 + 20 * i, 50));
        iv.dispatchTouchEvent(touch(t, t + 120, MotionEvent.ACTION_UP, 150, 50));
        iv.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MTRANS_X] > x + 50);
        Phone.idle(1000);
        t = SystemClock.uptimeMillis();
        // A lone tap, followed by a second of looper time with no second tap, closes the viewer
        // dialog.
        iv.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 50, 50));
        iv.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_UP, 50, 50));
        Phone.idle(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tabsMenuAndPhotoToggleSwitchTheViewAndTheDotTells() {
        MainActivity activity = Phone.start(Phone.intent());
        // Tab index 1 shows the photo list and hides the chat; index 0 brings the chat back.
        Views.withListener(activity.getWindow().getDecorView(), l -> l instanceof TabSelectListener t && t.index == 1).performClick();
        assertEquals(View.VISIBLE, activity.photoScroll.getVisibility());
        assertEquals(View.GONE, activity.chatScroll.getVisibility());
        Views.withListener(activity.getWindow().getDecorView(), l -> l instanceof TabSelectListener t && t.index == 0).performClick();
        assertEquals(View.VISIBLE, activity.chatScroll.getVisibility());

        // Action 3 flips between the two views, as the two taps show.
        tap(activity, 3);
        assertEquals(View.VISIBLE, activity.photoScroll.getVisibility());
        tap(activity, 3);
        assertEquals(View.VISIBLE, activity.chatScroll.getVisibility());

        tap(activity, 1);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Action 1 opens a popup menu. Its stored listener is called directly with the menu's own
        // items 2 and 1, which switch to photos and back to chat.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        assertEquals(View.VISIBLE, activity.photoScroll.getVisibility());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        assertEquals(View.VISIBLE, activity.chatScroll.getVisibility());

        tap(activity, 2);
        // No PC is paired here, so action 2 ends in a toast.
        assertEquals("PC와 짝 맺기 안 됨", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScrollDownButtonShowsOnlyWhenScrolledUpAndTakesTheChatToItsEnd() {
        MainActivity activity = Phone.start(Phone.intent());
        // Forty alternating bubbles make the chat list taller than its scroll view.
        for (int i = 0; i < 40; i++) activity.addChatBubble("메시지 " + i, i % 2 == 0, 0, null, null);
        Phone.idle(1000);
        // end is the largest scroll offset: content height minus viewport height.
        int end = activity.chatList.getHeight() - activity.chatScroll.getHeight();
        assertTrue(end > activity.dp(40));
        // Scrolled exactly 40 dp above the end, the button stays hidden; one pixel further up, it
        // shows.
        activity.chatScroll.scrollTo(0, end - activity.dp(40));
        assertEquals(View.GONE, activity.scrollDownButton.getVisibility());
        activity.chatScroll.scrollTo(0, end - activity.dp(40) - 1);
        assertEquals(View.VISIBLE, activity.scrollDownButton.getVisibility());
        activity.chatScroll.scrollTo(0, 0);
        // Clicked from the top, the button starts a smooth scroll to the end.
        activity.scrollDownButton.performClick();
        // Robolectric draws no frames, so the smooth scroll is stepped here as drawing would.
        for (int i = 0; i < 100; i++) {
            Phone.idle(16);
            activity.chatScroll.computeScroll();
        }
        // After the stepped frames, the chat sits exactly at end and the button has hidden again.
        assertEquals(end, activity.chatScroll.getScrollY());
        assertEquals(View.GONE, activity.scrollDownButton.getVisibility());
    }
}
