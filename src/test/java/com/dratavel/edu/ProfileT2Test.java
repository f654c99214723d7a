/*
 * Drives the T2 profile screen from launch to save under Robolectric. The test sets two static
 * StartActivity flags before AppRunner.launch and waits for the profile screen. It then ticks a
 * password-guarded tag through the code dialog, picks which parish leads the menu and saves. After
 * saving it checks the menu order, the tags persisted in tags.ser and the tags handed to
 * OneSignal, then reopens the profile from the menu with a locked title. The package-visible
 * helper ticked is also called from ProfileTest.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.run.AppRunner;
import com.onesignal.OneSignal;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * J14: the T2 profile, tags from the stand-in backend. The app reads UseT2Categories from defaults.json into
 * StartActivity.gUseT2Categories, which alone chooses T2, and AllowMenuReorg into gAllowMenuReorg; the test sets
 * both as the shipped defaults don't.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileT2Test {

    /**
     * The profile screen lists its tags from the backend, so the backend must be up before each
     * test launches the app.
     */
    @Before
    public void startBackend() throws Exception {
        Backend.startShared();
    }

    /**
     * Gives the app up to 5000 ms of looper time for a ProfileViewActivity to reach the top,
     * failing the test otherwise, and then returns that top screen.
     */
    static Activity profileOpens() throws Exception {
        assertTrue(AppRunner.waitFor(() -> AppRunner.follow() instanceof ProfileViewActivity, 5000));
        return AppRunner.top();
    }

    /**
     * Fills the code field of the newest dialog and presses its confirm button. The idle(0) then
     * drains the main looper, so the next assertion already sees the toast or the tick the confirm
     * produced.
     */
    static void password(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.t2txtcode)).setText(password);
        dialog.findViewById(R.id.t2btnconfirm).performClick();
        AppRunner.idle(0);
    }

    /**
     * Looks up the first shown view whose text matches. The cast throws if that view is not a
     * CheckBox, and a NullPointerException follows if nothing shows the text.
     */
    static boolean ticked(Activity screen, String text) {
        return ((CheckBox) AppRunner.find(screen.getWindow().getDecorView(), text)).isChecked();
    }

    @Test
    public void chooseTagsFromTheBackendThenSave() throws Exception {
        // Both flags are static and read as the app starts, so they are set before launch rather
        // than after.
        StartActivity.gUseT2Categories = true;
        StartActivity.gAllowMenuReorg = true;
        AppRunner.launch();
        Activity profile = profileOpens();
        List<String> texts = AppRunner.texts(profile.getWindow().getDecorView());
        // Group rows carry four leading spaces in their text, so they are matched with the spaces
        // included.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Parents", "    Year 2", "Staff", "Governors", "Sport")));

        AppRunner.click(profile, "Governors");
        // A lone space counts as no password and gives the prompt toast. Governors is clicked
        // again before each attempt so that a fresh dialog is the latest one.
        password(" ");
        assertEquals("Please enter the password for Governors", ShadowToast.getTextOfLatestToast());
        AppRunner.click(profile, "Governors");
        password("chalk");
        assertEquals("The code is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(ticked(profile, "Governors"));
        AppRunner.click(profile, "Governors");
        // Backing out of the code dialog must leave the box unticked, the same as a wrong code.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppRunner.idle(0);
        assertFalse(ticked(profile, "Governors"));
        AppRunner.click(profile, "Governors");
        password("board");
        assertTrue(ticked(profile, "Governors"));
        // Year 2 opens no password dialog here; the click alone ticks it, and the saved list later
        // holds its tag.
        AppRunner.click(profile, "    Year 2");

        AppRunner.click(profile, "Parish to show first");
        // Index 1 is the second entry of the list dialog. That same index is expected under
        // KEY_FIRSTMENUITEM, and the parish name then shows on the profile screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AppRunner.idle(0);
        assertEquals(1, Data.getInt(Dratavel.KEY_FIRSTMENUITEM));
        assertTrue(AppRunner.texts(profile.getWindow().getDecorView()).contains("Upper Mourne"));

        shadowOf(profile).clickMenuItem(R.id.saveprofile);
        Activity menu = AppRunner.follow();
        assertEquals(MenuViewActivity.class, menu.getClass());
        // the parish chosen, the menu's item 1, leads the menu
        texts = AppRunner.texts(menu.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.indexOf("Contacts") < texts.indexOf("About us"));
        // The persisted tag keys come back in this order: the group key with its space removed,
        // then the plain number.
        assertEquals(Arrays.asList("11_Year2", "13"), Persist.loadSelected("tags.ser"));
        final JSONObject[] tags = new JSONObject[1];
        // The one-element array lets the callback hand the tags out; the assertion reads it right
        // after getTags returns. Each saved key reaches OneSignal with a 127_ prefix.
        OneSignal.getTags(t -> tags[0] = t);
        assertTrue(tags[0].toString(), tags[0].has("127_11_Year2") && tags[0].has("127_13"));

        // from the menu the tags are asked for again and the saved ones show ticked; a locked profile shows its own
        StartActivity.gLockedProfile = "Profile";
        // These locked-profile fields are read when the profile opens, so they are set before "My
        // profile" is clicked.
        StartActivity.gLockedTitle = "Parish profile";
        AppRunner.click(menu, "My profile");
        profile = profileOpens();
        texts = AppRunner.texts(profile.getWindow().getDecorView());
        // A locked profile shows its own title and leaves out the Staff category.
        assertTrue(texts.toString(), texts.contains("Parish profile") && !texts.contains("Staff"));
        // The ticks come from what was saved earlier, and Year 1, never clicked, stays clear.
        assertTrue(ticked(profile, "Governors") && ticked(profile, "    Year 2") && !ticked(profile, "    Year 1"));
    }
}
