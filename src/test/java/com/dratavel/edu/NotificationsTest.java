/*
 * Robolectric tests of push notifications and the messaging layer beneath them. The UI tests
 * receive pushes through OneSignal.receive, save profiles that fetch messages, page through and
 * delete messages in the viewer, and send messages that the stub backend records; startBackend
 * resets the stored notifications and the send flag before each one. The lower tests build byte
 * streams by hand to check event attributes, the cutting of messages into 8192-byte segments with
 * 16-byte headers, the request queue, gateway shutdown, and the TCP reader's reassembly with a
 * repeated segment. The tests that start their own gateway or readers put CommsStatus back to its
 * earlier value at the end.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.comms.BasicSegmenter;
import com.dratavel.lib.comms.CommsStatus;
import com.dratavel.lib.comms.DratavelEventAttribute;
import com.dratavel.lib.comms.DratavelHandsetEvent;
import com.dratavel.lib.comms.LargeMessageHeader;
import com.dratavel.lib.comms.Message;
import com.dratavel.lib.comms.ToHandsetEvent;
import com.dratavel.lib.utils.LargeFileStreamWrapper;
import com.dratavel.lib.comms.IMessage;
import com.dratavel.lib.comms.RequestQueue;
import com.dratavel.lib.comms.Segment;
import com.dratavel.lib.comms.TCPGateway;
import com.dratavel.lib.comms.TcpReader;
import com.dratavel.run.AppRunner;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Kept per test, so the send tests can read what the backend recorded.
     */
    private Backend mBackend;

    @Before
    public void startBackend() throws Exception {
        mBackend = Backend.startShared();
        // each test starts the app afresh: nothing stored yet, sending not yet allowed
        CacheUtils.loadNotifications("NotificationsTest");
        StartActivity.gSendEnabled = false;
    }

    @Test
    public void receivedPushIsStoredAnnouncedAndFetchesMore() throws Exception {
        Persist.saveSelected("users.ser", Collections.singletonList("teacher"));
        Activity menu = AppRunner.launch();
        // Before the push, a teacher's menu does not yet offer sending.
        assertFalse(AppRunner.texts(menu.getWindow().getDecorView()).contains("Send a message"));
        // The "i" value becomes the stored notification id, read back below as 77; the looper is
        // idled inside push, so the toast is already shown.
        push("Sports day", new JSONObject().put("i", "77").put("m", "Sports day is on Friday.").put("HM", "Y"));

        assertEquals("New messages have arrived", ShadowToast.getTextOfLatestToast());
        assertEquals("Sports day is on Friday.", CacheUtils.getNotification(77).getMessage());
        // "HM":"Y" fetched the teacher's messages; told of them, the menu now offers sending
        assertTrue(AppRunner.waitFor(() -> ShadowToast.shownToastCount() == 2, 5000));
        // Id 3 is a message the backend serves for teachers, present only because of that fetch.
        assertEquals("Staff meeting", CacheUtils.getNotification(3).getTitle());
        assertTrue(AppRunner.texts(menu.getWindow().getDecorView()).contains("Send a message"));
    }

    @Test
    public void imageMessageShowsBelowTheArrows() throws Exception {
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
        Activity menu = AppRunner.launch();
        // The "iurl" value makes the viewer show an image message.
        push("Sports day", new JSONObject().put("i", "78").put("m", "Photos of sports day.").put("iurl", "messages/sports.png"));
        Activity messages = open(menu, "Messages");
        View image = messages.findViewById(R.id.pv_graphicalmsg);
        assertEquals(View.VISIBLE, image.getVisibility());
        // getLocationInWindow fills [x, y], so index 1 is the top edge of each view.
        int[] imageAt = new int[2];
        int[] arrowAt = new int[2];
        image.getLocationInWindow(imageAt);
        messages.findViewById(R.id.pv_leftArrow).getLocationInWindow(arrowAt);
        // The image's top must be at or below the arrow's bottom; for example, an arrow at y=100
        // with height 48 needs the image at y 148 or lower.
        assertTrue(imageAt[1] >= arrowAt[1] + messages.findViewById(R.id.pv_leftArrow).getHeight());
    }

    @Test
    public void savedProfileFetchesItsCurrentMessages() throws Exception {
        Activity menu = profile("Parent", "Year 1");

        // "Welcome back" to everyone and the Year 1 parents' trip; not the staff's, the ended or the tagged one
        assertEquals(2, CacheUtils.getNotificationCount());
        assertEquals("Welcome back", CacheUtils.getNotification(1).getTitle());
        assertEquals("Year 1 trip", CacheUtils.getNotification(2).getTitle());
        File link = new File(CacheUtils.getCachePathname(CacheUtils.getFullyQualifiedKey("messages/notice.pdf"), "dratavel", null));
        // The trip's attachment is downloaded into the cache in the background, so the test polls
        // for the file instead of checking once.
        assertTrue(AppRunner.waitFor(link::isFile, 5000));
        // A parent-only profile does not turn sending on, either in the flag or in the menu.
        assertFalse(StartActivity.gSendEnabled);
        assertFalse(AppRunner.texts(menu.getWindow().getDecorView()).contains("Send a message"));
    }

    @Test
    public void readerShowsNewestFirstMovesAndOpensAttachmentOrText() throws Exception {
        Activity messages = open(profile("Teacher", "Parent", "Year 1"), "Messages");
        // Newest first: the staff message is shown before the others.
        assertEquals("Staff meeting", title(messages));
        AppRunner.click(messages, "Staff meeting");
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(text).getMessage().toString().startsWith("Staff meeting in the library"));
        // The negative button dismisses the full-text dialog, so it does not hide later clicks.
        text.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The staff message has no attachment, so no Attachment button is shown for it.
        assertFalse(AppRunner.texts(messages.getWindow().getDecorView()).contains("Attachment"));

        // A rightward swipe, from x=50 to 250, moves to the next older message, as does the right
        // arrow; a leftward swipe or the left arrow moves to a newer one.
        swipe(messages, 50, 250);
        assertEquals("Year 1 trip", title(messages));
        AppRunner.click(messages, "Attachment");
        // The attachment opens asynchronously, so the wait covers the viewer being started.
        assertTrue(AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Activity viewer = AppRunner.follow();
        assertEquals(MuPDFActivity.class, viewer.getClass());
        assertTrue(AppRunner.texts(viewer.getWindow().getDecorView()).get(0).startsWith("PDF document: "));
        AppRunner.back();

        messages.findViewById(R.id.pv_rightArrow).performClick();
        assertEquals("Welcome back", title(messages));
        swipe(messages, 250, 50);
        assertEquals("Year 1 trip", title(messages));
        messages.findViewById(R.id.pv_leftArrow).performClick();
        assertEquals("Staff meeting", title(messages));
    }

    @Test
    public void attachmentOpensOnceTheNetworkIsBack() throws Exception {
        Activity messages = open(profile("Parent", "Year 1"), "Messages");
        File link = new File(CacheUtils.getCachePathname(CacheUtils.getFullyQualifiedKey("messages/notice.pdf"), "dratavel", null));
        // The wait must succeed before the delete, and the delete makes the next tap fetch the
        // file again.
        assertTrue(AppRunner.waitFor(link::isFile, 5000) && link.delete());
        ConnectivityManager manager = (ConnectivityManager) messages.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected state is kept so it can be restored after the offline check.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // A null active network is what the app sees as no connection.
        network.setActiveNetworkInfo(null);
        AppRunner.click(messages, "Attachment");
        // Offline, the tap is refused with the app's no-network string and no viewer starts.
        assertEquals(messages.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());

        network.setActiveNetworkInfo(connected);
        // The same button works once the network is back, with no need to reopen the screen.
        AppRunner.click(messages, "Attachment");
        assertTrue(AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        assertEquals(MuPDFActivity.class, AppRunner.follow().getClass());
    }

    @Test
    public void deletedNotificationIsSkipped() throws Exception {
        Activity messages = open(profile("Teacher", "Parent", "Year 1"), "Messages");
        messages.findViewById(R.id.pv_rightArrow).performClick();
        // Deleting the second message leaves the viewer on the next older one.
        AppRunner.click(messages, "Delete");
        assertEquals("Welcome back", title(messages));

        // Paging left and back right skips the deleted message, and the count drops from three to
        // two.
        messages.findViewById(R.id.pv_leftArrow).performClick();
        assertEquals("Staff meeting", title(messages));
        messages.findViewById(R.id.pv_rightArrow).performClick();
        assertEquals("Welcome back", title(messages));
        assertEquals(2, CacheUtils.getNotificationCount());
    }

    @Test
    public void senderSendsAMessageThatALaterFetchServes() throws Exception {
        // The compose helper fills in the title and text before the category is ticked.
        Activity send = compose(profile("Teacher"));
        AppRunner.click(send, "Teacher");
        AppRunner.click(send, "Send");
        // A successful send returns to the menu.
        assertEquals(MenuViewActivity.class, AppRunner.follow().getClass());

        // The backend's reply arrives asynchronously, so this polls until the result message is
        // set.
        assertTrue(AppRunner.waitFor(() -> StartActivity.gResultMessage != null, 5000));
        List<backend.Model.Message> sent = mBackend.getSentMessages();
        // The most recent message the backend recorded is the one just sent.
        backend.Model.Message message = sent.get(sent.size() - 1);
        assertEquals("Message " + message.id + " stored", StartActivity.gResultMessage);
        // 8 is the user-type value the backend records for a send ticked only for Teacher.
        assertEquals(8, message.userTypes);
        assertEquals("Parents evening is on Tuesday.", message.text);

        // Saving the profile again fetches messages, and the one just sent is now among them under
        // its id.
        save(open(AppRunner.top(), "My profile"));
        assertEquals("Parents evening", CacheUtils.getNotification(message.id).getTitle());
    }

    @Test
    public void sendingWithoutACategoryOrItsGroupIsRefused() throws Exception {
        Activity send = compose(profile("Teacher"));
        // The backend's count before the attempts, so it can be shown unchanged afterwards.
        int sent = mBackend.getSentMessages().size();
        AppRunner.click(send, "Send");
        // With no category ticked, sending is refused with a toast.
        assertEquals("Please select at least one user category", ShadowToast.getTextOfLatestToast());
        AppRunner.click(send, "Parent");
        AppRunner.click(send, "Send");
        // A category that needs a group is refused until one of its groups is ticked too.
        assertEquals("Please select at least one sub category for parent", ShadowToast.getTextOfLatestToast());

        // follow returns the send screen itself, so neither refusal left it.
        assertEquals(send, AppRunner.follow());
        assertEquals(sent, mBackend.getSentMessages().size());
    }

    @Test
    public void attachmentsArrivingInPiecesReadBackWhole() throws Exception {
        // A 3000-byte image goes in as an ordinary byte array and a 30000-byte file as a big byte
        // array.
        byte[] image = pattern(3000);
        byte[] file = pattern(30000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The attribute count comes first as a short: one, one, five and one make 8.
        out.writeShort(8);
        new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BYTE_ARRAY, image).writeToStream(out);
        new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BIG_BYTE_ARRAY, file).writeToStream(out);
        for (int i = 0; i < 5; i++)
            new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BIG_BYTE_ARRAY, new byte[] { (byte) i }).writeToStream(out);
        new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_STRING, "end").writeToStream(out);

        // The stream hands over at most 1000 bytes a read, so recreating the event must loop until
        // each attribute is complete.
        DratavelHandsetEvent event = ToHandsetEvent.recreateEvent((short) 801, inPieces(bytes.toByteArray()), false);
        assertEquals(8, event.getAttributeCount());
        assertArrayEquals(image, (byte[]) event.getAttributeAt(0));
        // Big byte arrays come back as LargeFileStreamWrapper, not byte[], so readBack streams
        // them out of their files.
        assertArrayEquals(file, readBack(event.getAttributeAt(1)));
        // arrays read one after another each keep their own buffer file
        for (int i = 0; i < 5; i++)
            assertArrayEquals(new byte[] { (byte) i }, readBack(event.getAttributeAt(2 + i)));
        // The string after six big arrays still reads correctly, so each array used exactly its
        // own bytes.
        assertEquals("end", event.getAttributeAt(7));
    }

    @Test
    public void messagesAreCutIntoWholeSegments() throws Exception {
        // an empty message is one empty header segment
        assertTrue(BasicSegmenter.toSegments(new Message(1L, (short) 802, (short) 1, new byte[0]), 8192)[0].isMessageHeader());
        Set<String> files = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            // Ten empty messages from empty streams, each with its own index; length 0 is passed
            // explicitly.
            LargeMessageHeader empty = BasicSegmenter.toSegmentsBuffer(new Message(1L, (short) 802, (short) i, inPieces(new byte[0]), 0), 8192);
            // 16 bytes means one header and no payload.
            assertEquals(16, new File(empty.getSegmentsBufPath()).length());
            files.add(empty.getSegmentsBufPath());
        }
        // messages cut in one millisecond each have their own file
        assertEquals(10, files.size());

        // a large message from a stream that hands its bytes over in pieces: the payloads behind the headers are its bytes
        byte[] data = pattern(20000);
        // 20000 bytes fed in pieces of at most 1000 are cut into segments of at most 8192 bytes.
        LargeMessageHeader large = BasicSegmenter.toSegmentsBuffer(new Message(1L, (short) 802, (short) 1, inPieces(data), data.length), 8192);
        byte[] segments = Files.readAllBytes(new File(large.getSegmentsBufPath()).toPath());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The buffer is read as back-to-back 8192-byte segments, the last shorter, each without
        // its first 16 bytes; for 20000 bytes that is segments of 8192, 8192 and 3664 bytes with
        // payloads of 8176, 8176 and 3648.
        for (int at = 0; at < segments.length; at += 8192)
            payload.write(segments, at + 16, Math.min(8192, segments.length - at) - 16);
        assertArrayEquals(data, payload.toByteArray());
    }

    /**
     * Values run from 1 to 251 and repeat, so no byte is zero, and since neither 1000 nor 8176 is
     * a multiple of 251, a chunk copied to the wrong offset would not match.
     */
    private static byte[] pattern(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i % 251 + 1);
        return data;
    }

    /** A stream that hands over at most 1000 bytes a read, as a network stream may. */
    private static InputStream inPieces(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Only the length asked for is capped; at the end of the data, super.read still
                // returns -1.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
    }

    private static byte[] readBack(Object attachment) throws Exception {
        LargeFileStreamWrapper wrapper = (LargeFileStreamWrapper) attachment;
        // readFully throws EOFException if the stream holds fewer bytes than getFileSize reports.
        byte[] data = new byte[wrapper.getFileSize()];
        new DataInputStream(wrapper.getInputStream()).readFully(data);
        return data;
    }

    @Test
    public void gatewayKeepsEveryQueuedRequestAndStopsOnClose() throws Exception {
        // Saved so the app's connection status can be restored at the end.
        int status = CommsStatus.get();
        // ten requests queued while the gateway still connects
        RequestQueue queue = new RequestQueue(10);
        for (int i = 0; i < 10; i++)
            queue.add(TCPGateway.SEND_REQ, (Segment[]) null);
        int taken = 0;
        // The loop ends on the first null, so every queued request must be taken back out before
        // take returns null.
        while (queue.take() != null)
            taken++;
        assertEquals(10, taken);

        // a reopen builds a second gateway; the first still closes and stops
        TCPGateway first = new TCPGateway("127.0.0.1", Backend.DEFAULT_TCP_PORT, message -> { });
        first.start();
        // Polls until the started gateway thread is parked in WAITING.
        assertTrue(AppRunner.waitFor(() -> first.getState() == Thread.State.WAITING, 5000));
        // A second gateway is constructed but not started; the first must still respond to close.
        new TCPGateway("127.0.0.1", Backend.DEFAULT_TCP_PORT, message -> { });
        first.close("test");
        // The join is bounded, so a gateway that ignores close fails the assertion instead of
        // hanging the test.
        first.join(5000);
        assertFalse(first.isAlive());
        // the test's own gateway closing leaves the app's connection status as it was
        AppRunner.waitFor(() -> CommsStatus.get() == CommsStatus.CLOSED, 5000);
        CommsStatus.set(status, "NotificationsTest");
    }

    @Test
    public void newReaderKeepsReadingWhenTheOldOneClosesAndSkipsARepeatedSegment() throws Exception {
        int status = CommsStatus.get();
        // Reader threads add to the list while the test thread reads it, so a copy-on-write list
        // is used.
        List<IMessage> received = new CopyOnWriteArrayList<>();
        PipedOutputStream oldServer = new PipedOutputStream();
        PipedInputStream oldIn = new PipedInputStream(oldServer);
        PipedOutputStream server = new PipedOutputStream();
        TcpReader old = new TcpReader(oldIn, received::add);
        old.start();
        // A second reader on its own pipe delivers into the same list as the old one.
        new TcpReader(new PipedInputStream(server), received::add).start();
        // the old connection's last bytes, a segment cut short, stay with the old reader
        oldServer.write(new byte[] {-1, -1, 0, 8});
        // The old reader must consume the partial bytes before it is closed, so they cannot be
        // left for the new one.
        assertTrue(AppRunner.waitFor(() -> oldIn.available() == 0, 5000));
        old.close();
        // Waits up to 5000 ms for the old reader to stop after close.
        old.join(5000);
        // a reply of three segments whose second one comes twice
        for (short index : new short[] {-3, 1, 1, 2})
            new Segment(index, 0, (short) 801, (short) 4, new byte[] {(byte) (index < 0 ? 0 : index)}).encodeAndWrite(server);
        assertTrue(AppRunner.waitFor(() -> !received.isEmpty(), 5000));
        // The data is exactly 0, 1, 2: the repeated segment appears once and none of the old
        // reader's partial bytes leak in.
        assertArrayEquals(new byte[] {0, 1, 2}, received.get(0).getData());
        // the test's own readers closing leave the app's connection status as it was
        CommsStatus.set(status, "NotificationsTest");
    }

    /** From the launcher, the profile screen with the given boxes ticked and saved. */
    private static Activity profile(String... boxes) throws Exception {
        return save(AppRunner.launch(), boxes);
    }

    /** Ticks the boxes and saves; returns the menu once it was told of the messages fetched. */
    private static Activity save(Activity profile, String... boxes) throws Exception {
        for (String box : boxes) {
            // Ticking some boxes raises a confirmation dialog, which has to be answered before the
            // next box.
            AppRunner.click(profile, box);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog still showing counts, since the latest one may be a dialog dismissed
            // earlier.
            if (confirm != null && confirm.isShowing()) {
                // the teacher's confirmation code in categories.json
                ((EditText) shadowOf(confirm).getView()).setText("1234");
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling runs the dialog's dismissal before the next click.
                AppRunner.idle(0);
            }
        }
        ((ProfileViewActivity) profile).onSaveClick(null);
        AppRunner.follow();
        // Waits until a broadcast has been sent, which is taken as the menu being told of the
        // fetched messages.
        assertTrue(AppRunner.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(), 5000));
        // The second follow returns the menu that is on top after the save.
        return AppRunner.follow();
    }

    private static Activity open(Activity menu, String button) throws Exception {
        AppRunner.click(menu, button);
        return AppRunner.follow();
    }

    private static Activity compose(Activity menu) throws Exception {
        Activity send = open(menu, "Send a message");
        ((EditText) send.findViewById(R.id.pushTitle)).setText("Parents evening");
        ((EditText) send.findViewById(R.id.pushMsg)).setText("Parents evening is on Tuesday.");
        return send;
    }

    private static void push(String title, JSONObject data) {
        OSNotification push = new OSNotification();
        // The push body carries the title, and the extra data carries the id, the message text and
        // the flags.
        push.payload = new OSNotificationPayload();
        push.payload.body = title;
        push.payload.additionalData = data;
        OneSignal.receive(push);
        // Idling the main looper lets the handlers the push posted run before the caller's
        // assertions.
        AppRunner.idle(0);
    }

    private static String title(Activity messages) {
        return ((TextView) messages.findViewById(R.id.pv_notificationtitle)).getText().toString();
    }

    /** A horizontal fling across the top edge of the notification panel. */
    private static void swipe(Activity messages, float fromX, float toX) {
        View panel = messages.findViewById(R.id.pv_rl);
        // All three events share one down time and are spaced 20 ms apart at y=2, near the panel's
        // top edge, with the move halfway along.
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 2, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 2, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 2, 0));
        // Idling lets the swipe's effect on the shown message finish before title is read.
        AppRunner.idle(0);
    }
}
