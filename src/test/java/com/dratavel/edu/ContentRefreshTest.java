/*
 * Robolectric tests of how the app takes up content from the stub backend. They cover server
 * content replacing what the menu shows, cached last-name JSON parsed into the suggestion list,
 * the cache's blocking load and its forced reload, and the logon reply that stores a phone id.
 * Screens are driven through AppRunner, and the app's state is read straight from StartActivity's
 * static fields, which the two lookup helpers search.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.run.AppRunner;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContentRefreshTest {

    /**
     * True if any About-us link has exactly this name; a null link list, as before content is
     * applied, counts as not found instead of throwing.
     */
    private static boolean hasLink(String name) {
        if (StartActivity.gAboutUs != null) {
            for (Link link : StartActivity.gAboutUs) {
                if (name.equals(link.mName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Title match uses equals, so case and spacing must agree with the server's button text.
     */
    private static boolean hasButton(String title) {
        for (MoMenuItem item : StartActivity.gMoMenuItems) {
            if (title.equals(item.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newerContentOfTheServerIsAppliedOnceTheMenuShows() throws Exception {
        Backend.startShared();
        // The user type is stored before launch, so the launch opens the menu screen, as the next
        // assertion checks.
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
        Activity menu = AppRunner.launch();
        assertEquals(MenuViewActivity.class, menu.getClass());

        // Server content arrives after the menu is up, so this polls for up to 10000 ms until both
        // the link and the button are in the static state.
        assertTrue(AppRunner.waitFor(() -> hasLink("Open day") && hasButton("Contact us"), 10000));

        AppRunner.click(menu, "About us");
        Activity list = AppRunner.follow();
        // The About-us list must render the server's link, not only hold it in memory.
        assertTrue(AppRunner.texts(list.getWindow().getDecorView()).contains("Open day"));
        // Going back must land on a menu that now shows the server's extra button.
        menu = AppRunner.back();
        assertTrue(AppRunner.texts(menu.getWindow().getDecorView()).contains("Contact us"));
        // the server's defaults carry the admin pin and front background, which leave the About title be
        AppRunner.click(menu, "Contact us");
        assertTrue(AppRunner.texts(AppRunner.follow().getWindow().getDecorView()).contains("About the school"));
    }

    @Test
    public void namesWithACommaAreSuggestedAndThoseBlankBeforeItAreNot() throws Exception {
        // Three entries: one with text before its comma, one blank before the comma, one plain;
        // the expected list keeps their order and drops only the blank one.
        MoCache.getInstance().saveToCache("{\"lastnames\": [{\"n\": \"Walsh, Jr\"}, {\"n\": \", Jr\"}, {\"n\": \"Quinn\"}]}"
                .getBytes("UTF-8"), "json/lastnames.json");
        StartActivity.gModel.applyModel("lastnames", false);
        assertEquals(Arrays.asList("Walsh, Jr", "Quinn"), StartActivity.gNexiaLastNames);
    }

    /** Loads the file with the waiting call on another thread while the main looper runs; the cached text at its return. */
    private static String waitingLoad(MoCache cache, String name) throws Exception {
        File file = new File(cache.getFQCachePath(name));
        // A one-slot array lets the lambda hand back its result, since a local captured by a
        // lambda must be effectively final.
        String[] text = new String[1];
        Thread loader = new Thread(() -> {
            // This call blocks, so it runs off the main thread while waitFor below keeps the main
            // looper turning.
            cache.waitForLoadToCache(name, true, 0, null, null);
            // Null when no file was written, so a failed load shows up as a mismatch in the
            // caller's assertion and not as an exception on the loader thread.
            text[0] = file.isFile() ? cache.loadFile(file.getPath()) : null;
        });
        // Daemon, so a load that never returns cannot keep the JVM alive after the test.
        loader.setDaemon(true);
        loader.start();
        // The poll result is ignored; if the loader is still running after 5000 ms, text[0] is
        // returned as it stands.
        AppRunner.waitFor(() -> !loader.isAlive(), 5000);
        return text[0];
    }

    @Test
    public void theWaitingLoadReturnsWithTheFileAndLoadsItAgainWhenForced() throws Exception {
        Backend.startShared();
        MoCache cache = new MoCache();
        // The stub server's copy, read as UTF-8, is the expected text of both loads.
        String served = new String(Files.readAllBytes(new File("stubs/backend/data/content/json/classnames.json").toPath()), "UTF-8");
        assertEquals(served, waitingLoad(cache, "json/classnames.json"));
        // Overwriting the cached copy with "{}" means the second load only matches if it fetches
        // the file again instead of keeping the stale copy.
        Files.write(new File(cache.getFQCachePath("json/classnames.json")).toPath(), "{}".getBytes());
        assertEquals(served, waitingLoad(cache, "json/classnames.json"));
    }

    @Test
    public void theLogonReplyGivesThePhoneId() throws Exception {
        Backend backend = Backend.startShared();
        AppRunner.launch();
        StartActivity.getComms("test");
        // The phone id is stored only once the logon reply is handled, so this polls for up to
        // 10000 ms.
        assertTrue(AppRunner.waitFor(() -> Data.getString("phoneid") != null, 10000));
        // Integer.valueOf throws NumberFormatException on a non-numeric id; a numeric one must be
        // among the ids the backend handed out.
        assertTrue(backend.getPhoneIds().contains(Integer.valueOf(Data.getString("phoneid"))));
    }
}
