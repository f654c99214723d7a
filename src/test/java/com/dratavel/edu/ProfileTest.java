/*
 * Exercises the T1 profile, where user types and groups are ticked on the first screen the app
 * opens. Some types need a confirmation code typed into an AlertDialog (confirm), and others a
 * username and password in a login dialog (login). After saving, the first test checks users.ser
 * and groups.ser, the bit mask in StartActivity.gUserTypes and the OneSignal tags, then the
 * discard prompt shown when leaving with a change. The second test shows that wrong input or the
 * back key leaves boxes unticked, and that saving with nothing ticked is refused.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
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

/** J13: the T1 profile from the start, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void startBackend() throws Exception {
        Backend.startShared();
    }

    /**
     * The dialog's custom view is cast straight to EditText, so the code field must be the
     * dialog's whole view. The positive button submits the code, and idling lets the resulting
     * toast or tick land.
     */
    static void confirm(String code) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(0);
    }

    /**
     * Fills the username and password fields of the newest dialog and presses its login button. It
     * then drains the main looper, as confirm does.
     */
    static void login(String user, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        AppRunner.idle(0);
    }

    @Test
    public void chooseUserTypesAndGroupsThenSave() throws Exception {
        // With no saved selection, launch ends on the profile screen, as StartTest also checks.
        Activity profile = AppRunner.launch();
        AppRunner.click(profile, "Parent");
        AppRunner.click(profile, "Year 2");
        AppRunner.click(profile, "Teacher");
        // "1234" is accepted for Teacher, while "4321" in the next test is refused.
        confirm("1234");
        AppRunner.click(profile, "Staff");
        login("teacher", "chalk");
        shadowOf(profile).clickMenuItem(R.id.saveprofile);

        Activity menu = AppRunner.follow();
        assertEquals(MenuViewActivity.class, menu.getClass());
        // The saved order is parent, staff, teacher, even though Teacher was ticked before Staff.
        assertEquals(Arrays.asList("parent", "staff", "teacher"), Persist.loadSelected("users.ser"));
        assertEquals(Arrays.asList("Year 2"), Persist.loadSelected("groups.ser"));
        // Each of the three ticked types contributes one bit: 2 | 4 | 8 gives 14.
        assertEquals(2 | 4 | 8, StartActivity.gUserTypes);
        final JSONObject[] tags = new JSONObject[1];
        OneSignal.getTags(t -> tags[0] = t);
        // There is one tag per type bit, plus a group tag made from the value 2 and the group name
        // with its space removed.
        for (String tag : new String[] {"127_2", "127_2_Year2", "127_4", "127_8"}) {
            assertTrue(tags[0].toString(), tags[0].has(tag));
        }

        // leaving with an unsaved change asks first
        AppRunner.click(menu, "My profile");
        profile = AppRunner.follow();
        // Ticking Student leaves an unsaved change, so back raises the discard dialog instead of
        // closing at once.
        AppRunner.click(profile, "Student");
        AppRunner.back();
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(discard.isShowing());
        // The positive button discards the change. The menu returns to the top and users.ser keeps
        // the three saved types.
        discard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(0);
        assertEquals(MenuViewActivity.class, AppRunner.top().getClass());
        assertEquals(Arrays.asList("parent", "staff", "teacher"), Persist.loadSelected("users.ser"));
    }

    @Test
    public void wrongConfirmCodeAndWrongLoginLeaveTheCategoryUnticked() throws Exception {
        Activity profile = AppRunner.launch();
        AppRunner.click(profile, "Teacher");
        confirm("4321");
        // A wrong code is answered by a toast, and Teacher stays unticked.
        assertEquals("The confirmation code is not correct", ShadowToast.getTextOfLatestToast());
        AppRunner.click(profile, "Staff");
        // The username is right but the password is not, so the login is refused.
        login("teacher", "chalkboard");
        assertEquals("Invalid Login username or password", ShadowToast.getTextOfLatestToast());
        // the back key on either dialog leaves the box unticked too
        for (String box : new String[] {"Teacher", "Staff"}) {
            AppRunner.click(profile, box);
            ShadowDialog.getLatestDialog().onBackPressed();
            AppRunner.idle(0);
            assertFalse(box, ProfileT2Test.ticked(profile, box));
        }

        // Nothing is ticked at this point, so save shows a toast and writes no users.ser, leaving
        // loadSelected returning null.
        shadowOf(profile).clickMenuItem(R.id.saveprofile);
        assertEquals("Please select at least one category", ShadowToast.getTextOfLatestToast());
        assertNull(Persist.loadSelected("users.ser"));
    }
}
