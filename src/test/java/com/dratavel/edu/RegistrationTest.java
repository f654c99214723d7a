/*
 * Follows registration from the menu. The @Before saves a parent selection so launch lands on the
 * menu, where Register opens the code screen. enterCode types a code and presses Continue,
 * returning whatever screen follows; enterDetails fills the contact form and saves through the
 * options menu. The tests check the values stored through Data, the registration the backend
 * records, that the log never holds the e-mail or phone number, and that a bad code or a malformed
 * e-mail is refused.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.run.AppRunner;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** J15: registration from the menu, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void startBackend() throws Exception {
        Backend.startShared();
        // A saved user type makes launch show the menu, where Register lives, instead of the
        // profile screen.
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
    }

    /**
     * Works on whatever screen is on top. It returns the screen the app moves to after Continue,
     * or the same one if the code is refused.
     */
    static Activity enterCode(String code) throws Exception {
        Activity screen = AppRunner.top();
        ((EditText) screen.findViewById(R.id.pr_regcode)).setText(code);
        AppRunner.click(screen, "Continue");
        return AppRunner.follow();
    }

    static void enterDetails(Activity screen, String email, String first, String last, String phone) {
        ((EditText) screen.findViewById(R.id.reg_email)).setText(email);
        ((EditText) screen.findViewById(R.id.reg_firstname)).setText(first);
        ((EditText) screen.findViewById(R.id.reg_lastname)).setText(last);
        ((EditText) screen.findViewById(R.id.reg_contactno)).setText(phone);
        // Validation of the four fields runs on the options-menu save, not as they are typed.
        shadowOf(screen).clickMenuItem(R.id.saveprofile);
    }

    @Test
    public void registerFromTheMenu() throws Exception {
        AppRunner.click(AppRunner.launch(), "Register");
        AppRunner.follow();
        // An accepted code opens the details screen and stores the code itself, along with the
        // description and user code that come back for it.
        Activity details = enterCode("REG123");
        assertEquals(RegistrationViewActivity.class, details.getClass());
        assertEquals("REG123", Data.getString("registrationcode"));
        assertEquals("Parent of Ann Murphy, Year 1", Data.getString("desc"));
        assertEquals("P1001", Data.getString("usercode"));

        enterDetails(details, "ann@example.org", "Ann", "Murphy", "0871234567");
        assertEquals(ProfileViewActivity.class, AppRunner.follow().getClass());
        // The registration may reach the backend after the screen has changed, so the test polls
        // for up to 5000 ms for its record. That record is the code, e-mail, first name, last name
        // and phone joined by slashes after an S1: prefix.
        assertTrue(AppRunner.waitFor(() -> Backend.startShared().getRegistrations().toString()
                .contains("S1:REG123/ann@example.org/Ann/Murphy/0871234567"), 5000));
        assertEquals("ann@example.org", Data.getString("regemail"));
        // the contact details travel encrypted and stay out of the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("ann@example.org") || item.msg.contains("0871234567"));
    }

    @Test
    public void wrongCodeAndInvalidFieldAreRefused() throws Exception {
        AppRunner.click(AppRunner.launch(), "Register");
        AppRunner.follow();
        // A refused code keeps the pre-registration screen on top and stores an empty string as
        // the code.
        assertEquals(PreRegistrationViewActivity.class, enterCode("REG999").getClass());
        assertEquals("The registration code is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", Data.getString("registrationcode"));

        Activity details = enterCode("REG456");
        // An e-mail without an @ fails validation. The details screen stays and no regemail is
        // stored.
        enterDetails(details, "tom.example.org", "Tom", "Byrne", "0879876543");
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationViewActivity.class, AppRunner.follow().getClass());
        assertEquals("", Data.getString("regemail"));
    }
}
