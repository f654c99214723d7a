/*
 * Checks where the app starts and what the menu shows. With nothing saved, launch ends on the
 * profile screen; with a saved parent selection it ends on the menu. The menu's captions are
 * compared with every keyXxxTitle entry of the bundled json/defaults.json, minus the one sending
 * needs. The last test sets StartActivity.gProfileResetDate in two formats to show which one sends
 * the user back to the profile. It clears the static field afterwards.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.run.AppRunner;
import com.dratavel.search.AboutActivity;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startBackend() throws Exception {
        Backend.startShared();
    }

    @Test
    public void withoutProfileTheProfileScreenOpens() throws Exception {
        assertEquals(ProfileViewActivity.class, AppRunner.launch().getClass());
    }

    @Test
    public void menuShowsTheButtonsOfDefaultsAndOpensTheirScreens() throws Exception {
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
        Activity menu = AppRunner.launch();
        assertEquals(MenuViewActivity.class, menu.getClass());

        List<String> titles = new ArrayList<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("json/defaults.json")) {
            // The \A delimiter makes the Scanner return the whole asset as one token, which is
            // then parsed as a JSON object.
            JSONObject defaults = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only keys that start with key and end with Title hold menu captions, so other
                // defaults are skipped.
                if (key.startsWith("key") && key.endsWith("Title")) {
                    titles.add(defaults.getString(key));
                }
            }
        }
        // sending is offered once the backend allows it (NotificationsTest)
        titles.remove("Send a message");
        List<String> texts = AppRunner.texts(menu.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(titles));

        AppRunner.click(menu, "About the school");
        // Back then finishes the about screen, so the menu is on top again for the next click.
        assertEquals(AboutActivity.class, AppRunner.follow().getClass());
        AppRunner.back();
        AppRunner.click(menu, "About us");
        Activity list = AppRunner.follow();
        assertEquals(ChoicesActivity.class, list.getClass());
        assertTrue(AppRunner.texts(list.getWindow().getDecorView()).contains("Prospectus"));
    }

    @Test
    public void resetDatesNotInDayMonthYearFormDoNotStopTheStart() throws Exception {
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
        try {
            // A date written with slashes is not read as day-month-year, and the start carries on
            // to the menu as if no reset were set.
            StartActivity.gProfileResetDate = "2020/01/01";
            assertEquals(MenuViewActivity.class, AppRunner.launch().getClass());
            // A dash-separated date is read, and with a stored LastProfileResetDate the start ends
            // on the profile screen.
            StartActivity.gProfileResetDate = "01-01-2020";
            Data.writeString("LastProfileResetDate", "2020/06/01");
            assertEquals(ProfileViewActivity.class, AppRunner.launch().getClass());
        } finally {
            // gProfileResetDate is static, so it is reset even when an assertion fails, and later
            // tests start without a reset date.
            StartActivity.gProfileResetDate = null;
        }
    }
}
