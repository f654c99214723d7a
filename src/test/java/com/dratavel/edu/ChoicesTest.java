/*
 * Robolectric tests that drive the About us list end to end against a shared backend. Before each
 * test, the backend is started, "parent" is stored as the selected user type, and the app follows
 * the About us button into the list screen kept in mList. Helpers click rows and return whatever
 * screen is then on top, and they peek at or take the next intent that was started. The tests
 * cover folder navigation, document download with progress and offline reuse, pages, notes, call
 * and e-mail intents, maps, the calendar, batched event reading and the assistance form.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.comms.DratavelHandsetEvent;
import com.dratavel.lib.comms.LargeHandsetEvent;
import com.dratavel.run.AppRunner;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The content list jobs J4-J12, from the menu's "About us" button as a parent. */
@RunWith(RobolectricTestRunner.class)
// tall enough to show every row of the About us list
@Config(qualifiers = "h800dp")
public class ChoicesTest {

    /**
     * Kept so that tests can read what the app sent to the backend, for example assistance
     * reports.
     */
    private Backend mBackend;
    /**
     * The list screen reached in setup. Folder rows reopen in this same instance, which is how
     * tests tell a folder from a new screen.
     */
    private Activity mList;

    @Before
    public void openAboutUs() throws Exception {
        mBackend = Backend.startShared();
        // Written before the app launches so the list is read for the parent user type; the first
        // test expects this to hide Staff notices.
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
        AppRunner.click(AppRunner.launch(), "About us");
        mList = AppRunner.follow();
    }

    /**
     * Gathers every text shown under the screen's decor view, as AppRunner collects them.
     */
    private static List<String> texts(Activity screen) {
        return AppRunner.texts(screen.getWindow().getDecorView());
    }

    /**
     * Tests compare the result with mList to tell a folder that opened in place from a row that
     * started another screen.
     */
    private Activity open(String row) throws Exception {
        AppRunner.click(mList, row);
        return AppRunner.follow();
    }

    /**
     * Removes the intent it returns, so the next call sees the following intent, or null when none
     * is left.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Peeks without consuming, so the intent stays for AppRunner.follow to open; true only when it
     * targets the given class.
     */
    private static boolean asked(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    /**
     * Sets what ConnectivityManager reports as the active network; null makes the app see no
     * network at all.
     */
    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) mList.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void foldersOpenInPlaceFilteredByUserTypeUnderTheDescription() throws Exception {
        WebView desc = mList.findViewById(R.id.servicesDesc);
        assertEquals(View.VISIBLE, desc.getVisibility());
        // The description is loaded into its web view as HTML data, not from a URL.
        assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("Welcome to Dratavel School"));
        assertTrue(texts(mList).contains("Prospectus"));
        assertFalse(texts(mList).contains("Staff notices"));

        // A folder reloads the same screen instead of starting one, and its rows replace the
        // top-level rows while the description is hidden.
        assertEquals(mList, open("Office"));
        assertTrue(texts(mList).containsAll(Arrays.asList("Call the office", "Parents' evening")));
        assertFalse(texts(mList).contains("Prospectus"));
        assertEquals(View.GONE, desc.getVisibility());

        // The first back goes up one folder level in the same screen; only the second one leaves
        // for the menu.
        assertEquals(mList, AppRunner.back());
        assertTrue(texts(mList).contains("Prospectus"));
        assertEquals(MenuViewActivity.class, AppRunner.back().getClass());
    }

    @Test
    public void listKeepsItsTitleWhenRecreated() throws Exception {
        // The activity is torn down and rebuilt from the same intent; the toolbar must still show
        // the intent's title extra.
        ChoicesActivity again = Robolectric.buildActivity(ChoicesActivity.class, mList.getIntent()).setup().recreate().get();
        assertEquals(mList.getIntent().getStringExtra("title"),
                String.valueOf(((Toolbar) again.findViewById(R.id.choicetoolbar)).getTitle()));
    }

    @Test
    public void documentDownloadsWithProgressAndOpensOfflineOnceCached() throws Exception {
        // Saved so that the real network can be restored after the offline attempt.
        NetworkInfo online = ((ConnectivityManager) mList.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        // With no network and no cached copy, the click stays on the list and only shows the
        // no-network toast.
        assertEquals(mList, open("Prospectus"));
        assertEquals(mList.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());

        network(online);
        List<Activity> created = new ArrayList<>();
        // the monitor holds its callbacks weakly, so this one stays referenced until it is removed
        ActivityLifecycleCallback record = (screen, stage) -> {
            // Records each screen as it is created, because the progress screen may already be
            // closed by the time follow runs.
            if (stage == Stage.CREATED) created.add(screen);
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(record);
        AppRunner.click(mList, "Prospectus");
        // the small file arrives before the progress screen opens, which must close all the same
        assertTrue(AppRunner.waitFor(() -> asked(MuPDFActivity.class), 10000));
        assertTrue(AppRunner.follow() instanceof MuPDFActivity);
        // The first screen created after the click must be the progress screen, even though the
        // viewer is what stays.
        assertTrue(created.get(0) instanceof ProgressActivity);
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(record);
        // The viewer's first text names the downloaded file and its 592-byte size.
        assertTrue(texts(AppRunner.top()).get(0).matches("PDF document: .*prospectus.pdf \\(592 bytes\\)"));
        assertEquals(mList, AppRunner.back());

        network(null);
        // Once the file is cached, the document opens in the viewer even with the network off.
        assertTrue(open("Prospectus") instanceof MuPDFActivity);
        assertEquals(mList, AppRunner.back());
    }

    @Test
    public void documentMissingOnTheServerSaysSoAndClosesTheProgress() throws Exception {
        // the list is kept between the tests of this class
        Link prospectus = StartActivity.gCurrentChoicesList.get(1);
        String url = prospectus.mUrlString;
        // Points the link at a name the server does not have; the finally block restores it for
        // the tests that follow.
        prospectus.mUrlString = url.replace("prospectus", "gone");
        try {
            AppRunner.click(mList, "Prospectus");
            String missing = mList.getString(R.string.notavailable);
            // Waits up to 10000 ms for the not-available toast, since the download answers
            // asynchronously.
            assertTrue(AppRunner.waitFor(() -> missing.equals(ShadowToast.getTextOfLatestToast()), 10000));
            // No new screen is left open: the progress screen has closed and follow lands back on
            // the list.
            assertEquals(mList, AppRunner.follow());
        } finally {
            prospectus.mUrlString = url;
        }
    }

    @Test
    public void anIconAskedForAtOnceIsGiven() {
        // Dropping the in-memory copy first makes the synchronous call load the icon instead of
        // returning a cached bitmap.
        MoCache.getInstance().clearMemoryCacheOf("aboutus/icons/staff.png");
        assertNotNull(MoCache.getInstance().syncGetBitmapByName(null, "aboutus/icons/staff.png", 60, 60, 4));
    }

    @Test
    public void webPageShowsUnderItsTitle() throws Exception {
        Activity page = open("Welcome page");
        assertTrue(page instanceof WebViewActivity);
        assertTrue(texts(page).contains("Welcome page"));
        // The page must be loaded by URL into the web view of its own screen.
        assertEquals("http://127.0.0.1:8080/content/aboutus/welcome.html",
                shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadedUrl());
        // A dialog must have been shown while the page loaded, and it must be closed by the time
        // the page is checked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noteShowsItsText() throws Exception {
        Activity note = open("School day");
        assertTrue(note instanceof NoteviewActivity);
        assertTrue(texts(note).contains("School day"));
        // The note's text is shown as HTML data in its web view.
        assertTrue(shadowOf((WebView) note.findViewById(R.id.nv_text)).getLastLoadDataWithBaseURL().data
                .contains("Classes run from 9.00 to 15.30."));
    }

    @Test
    public void callAsksForThePermissionAndDialsOnceGranted() throws Exception {
        open("Office");
        AppRunner.click(mList, "Call the office");
        // With nothing granted yet, the click asks for CALL_PHONE instead of dialling.
        ShadowActivity.PermissionsRequest asked = shadowOf(mList).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // This also consumes the intent that the click started, so the check after the denial sees
        // only new intents.
        assertFalse(Intent.ACTION_CALL.equals(nextStarted().getAction()));
        mList.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted());

        // The permission is granted on the application before the result arrives, so the activity
        // finds it held and dials.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        mList.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+441234567890", call.getDataString());

        // Now that the permission is held, a second click dials at once without asking again.
        AppRunner.click(mList, "Call the office");
        assertEquals("tel:+441234567890", nextStarted().getDataString());
    }

    @Test
    public void emailOpensTheSendChooser() throws Exception {
        open("Office");
        AppRunner.click(mList, "E-mail the office");
        Intent chooser = nextStarted();
        // E-mail goes through a chooser that wraps an ACTION_SEND intent whose first recipient is
        // the office address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("office@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void mapsShowTheSchoolAndAGivenPlace() throws Exception {
        open("Office");
        Activity map = open("Where we are");
        assertTrue(map instanceof ResultMapViewActivity);
        // Where we are sits in the Office folder; the back that follows returns to that folder,
        // where Sports ground is opened.
        assertCamera(map, 54.30, -6.00, "Dratavel School");
        AppRunner.back();
        assertCamera(open("Sports ground"), 54.31, -6.01, "Sports ground");
    }

    @Test
    public void mapWithNoPlaceShowsNoMarkers() throws Exception {
        for (ArrayList<ContactDetails> places : Arrays.asList(null, new ArrayList<ContactDetails>())) {
            // The result list is static and is set before the map screen is built.
            ResultMapViewActivity.setResultList(places);
            Activity map = Robolectric.buildActivity(ResultMapViewActivity.class).setup().get();
            // Lets pending work run so that the map shows its camera before its texts are read.
            AppRunner.idle(0);
            // A null list and an empty list must both give the default camera at 0,0 with zoom 2
            // and no marker lines.
            assertEquals(Arrays.asList("Camera 0.0,0.0 zoom 2.0"), texts(map));
        }
    }

    // the maps stand-in shows "Camera <lat>,<lon> zoom <z>" and a line per marker title
    private static void assertCamera(Activity map, double lat, double lon, String marker) {
        // The first text holds the camera line and then one line per marker; the limit -1 keeps
        // trailing empty lines so they still count as markers.
        String[] lines = texts(map).get(0).split("\n", -1);
        // Splitting "Camera 54.3,-6.0 zoom 14.0" on a space or a comma gives Camera, 54.3, -6.0,
        // zoom and 14.0. Indexes 1, 2 and 4 are therefore latitude, longitude and zoom.
        String[] shown = lines[0].split("[ ,]");
        // Coordinates are compared within 1e-4 to allow for how the numbers are formatted.
        assertEquals(lat, Double.parseDouble(shown[1]), 1e-4);
        assertEquals(lon, Double.parseDouble(shown[2]), 1e-4);
        assertEquals("14.0", shown[4]);
        // There must be exactly one marker line, and it must carry the given title.
        assertEquals(Arrays.asList(marker), Arrays.asList(lines).subList(1, lines.length));
    }

    @Test
    public void calendarIsAskedForAndShownAsAList() throws Exception {
        assertEquals(mList, open("Term dates"));
        // The calendar opens in place as a list of dates and events, and its title goes into the
        // description view.
        assertTrue(texts(mList).containsAll(Arrays.asList("Wed 3 Sep", "Term starts", "Christmas holidays begin")));
        assertTrue(shadowOf((WebView) mList.findViewById(R.id.servicesDesc)).getLastLoadDataWithBaseURL().data.contains("Term dates"));
        assertEquals(mList, AppRunner.back());
        assertTrue(texts(mList).contains("Prospectus"));
    }

    @Test
    public void longRepliesReadInBatchesKeepTheLastPartialBatch() throws Exception {
        DratavelHandsetEvent sent = new DratavelHandsetEvent();
        LargeHandsetEvent large = new LargeHandsetEvent("batches");
        // Both events carry the five attributes 0 to 4.
        for (int i = 0; i < 5; i++) {
            sent.addAttribute(i);
            large.addAttribute(i);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toBytes()));
        DratavelHandsetEvent read = new DratavelHandsetEvent();
        read.fromInputStream(in, 0, (short) 0, 3, true);
        // The second read starts at index 3, so only two attributes remain for it; both must be
        // kept, which gives a count of 5 and a last value of 4.
        read.fromInputStream(in, 3, (short) 5, 3, false);
        assertEquals(5, read.getAttributeCount());
        assertEquals(4, read.getAttributeAt(4));

        // the same from a large event's buffer file: the last batch is taken from the file
        assertTrue(large.finaliseAll());
        in = new DataInputStream(new FileInputStream(large.getBufferPath()));
        LargeHandsetEvent loaded = new LargeHandsetEvent("loaded");
        loaded.fromInputStream(in, 0, (short) 0, 3, true);
        loaded.fromInputStream(in, 3, (short) 5, 3, false);
        // Nothing left in the file shows that the loaded event consumed every byte, including the
        // short last batch.
        assertEquals(0, in.available());
    }

    @Test
    public void assistanceReportReachesTheBackend() throws Exception {
        Activity form = open("Report a problem");
        ((EditText) form.findViewById(R.id.ef_who)).setText("Year 7 pupil");
        ((EditText) form.findViewById(R.id.ef_what)).setText("Fell in the yard");
        ((EditText) form.findViewById(R.id.ef_reporter)).setText("A. Parent");
        // Tapping the menu item sends the report and returns to the menu.
        shadowOf(form).clickMenuItem(R.id.assistRequest);
        assertEquals(MenuViewActivity.class, AppRunner.follow().getClass());
        // The backend must record the three entered values, in order, within 10000 ms.
        assertTrue(AppRunner.waitFor(() -> mBackend.getAssistanceReports().toString()
                .contains("S1:Year 7 pupil/Fell in the yard/A. Parent"), 10000));
    }
}
