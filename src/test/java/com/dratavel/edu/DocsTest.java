/*
 * Robolectric tests of the family-documents flow against the stub backend. A household logs in
 * from the menu and lands on DocsOTKActivity on its first visit or DocsPasswordActivity later;
 * from there it reaches the document list, the PDF viewer, the reset-question path and the refusal
 * toasts. The helpers chain screens: submit fills fields, clicks and follows whatever screen comes
 * next, login starts from the menu, and tapDocument opens a list row. A refused submit leaves the
 * same activity on top, which the tests check by comparing the returned screen with the one
 * submitted. Two tests reach below the UI, calling the reply parser reflectively and counting
 * Volley dispatcher threads.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.restapi.NetworkRequest;
import com.dratavel.run.AppRunner;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DocsTest {

    @Before
    public void startBackend() throws Exception {
        // Runs before each test, so every test starts with the backend up and the parent user type
        // stored before any launch.
        Backend.startShared();
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
    }

    /** Fills the fields by id, presses the button and waits for the next screen or a message. */
    private static Activity submit(Activity screen, String button, Object... idsAndTexts) throws Exception {
        // The arguments alternate view id and text; an odd count throws
        // ArrayIndexOutOfBoundsException when the last id has no text.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // Clearing earlier toasts makes the wait below react only to a toast raised by this click.
        ShadowToast.reset();
        AppRunner.click(screen, button);
        // Either a refusal toast or a newly started activity ends the wait; the result is ignored,
        // and the refusal tests rely on follow then handing back the same screen.
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        return AppRunner.follow();
    }

    /** From the menu's "Family documents" button, logs in with the household's login and address. */
    private static Activity login(String login, String addr1) throws Exception {
        AppRunner.click(AppRunner.launch(), "Family documents");
        // The household's login and first address line go into dl_login and dl_addr1 before
        // Continue.
        return submit(AppRunner.follow(), "Continue", R.id.dl_login, login, R.id.dl_addr1, addr1);
    }

    private static Activity tapDocument(Activity list, int position) throws Exception {
        ListView lv = list.findViewById(R.id.docs_lv_results);
        // The row view is built from the adapter and clicked with the position passed as both
        // position and id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        // The document opens asynchronously, so this waits up to 5000 ms for the viewer to be
        // started.
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        return AppRunner.follow();
    }

    private static boolean shows(Activity screen, String text) {
        // Substring match, so a prefix such as "PDF document: " finds the longer text that
        // contains it.
        return AppRunner.texts(screen.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    @Test
    public void firstLoginSetsThePasswordAndListsTheDocuments() throws Exception {
        Activity otk = login("H1001", "1 High Street");
        assertEquals(DocsOTKActivity.class, otk.getClass());
        // The key screen takes the one-time key, the new password twice, and the reset question
        // with its answer in a single submit.
        Activity list = submit(otk, "Continue", R.id.do_otk, "4321", R.id.do_pwd1, "sunflower", R.id.do_pwd2, "sunflower",
                R.id.do_question, "Town of birth", R.id.do_answer, "Cork");
        assertEquals(DocsViewActivity.class, list.getClass());
        assertTrue(shows(list, "Autumn term report"));
    }

    @Test
    public void passwordListsTheDocumentsAndATapOpensOneThenFromTheCache() throws Exception {
        Activity password = login("H1002", "22 Mill Lane");
        assertEquals(DocsPasswordActivity.class, password.getClass());
        Activity list = submit(password, "Continue", R.id.dp_pwd1, "riverbank");
        assertEquals(DocsViewActivity.class, list.getClass());
        // The exact count line checks that the list holds the backend's documents for this
        // household.
        assertTrue(shows(list, "2 documents are available at this time:"));

        Activity viewer = tapDocument(list, 1);
        assertEquals(MuPDFActivity.class, viewer.getClass());
        assertTrue(shows(viewer, "PDF document: "));
        AppRunner.back();
        // The latest dialog after the first viewing is kept, so the check below can tell whether
        // the second tap raised a new one.
        Dialog fetching = ShadowDialog.getLatestDialog();
        viewer = tapDocument(list, 1);
        assertEquals(MuPDFActivity.class, viewer.getClass());
        assertTrue(shows(viewer, "PDF document: "));
        // No newer dialog means the second opening showed no fetch dialog and so came from the
        // cache.
        assertEquals(fetching, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetAnswersTheQuestionAndSetsANewPassword() throws Exception {
        // With no field pairs, submit only clicks the button.
        Activity reset = submit(login("H1003", "5 Quay Road"), "Forgotten password");
        assertTrue(shows(reset, "Favourite colour"));
        Activity newPassword = submit(reset, "Continue", R.id.dr_answer, "Green");
        assertEquals(DocsResetPasswordActivity.class, newPassword.getClass());
        Activity list = submit(newPassword, "Continue", R.id.drp_pwd1, "lighthouse", R.id.drp_pwd2, "lighthouse",
                R.id.drp_question, "Town/city of birth", R.id.drp_answer, "Cork");
        assertEquals(DocsViewActivity.class, list.getClass());
        Activity password = login("H1003", "5 Quay Road");
        // Logging in again shows the question set during the reset, so the new question was saved
        // on the server.
        assertTrue(shows(submit(password, "Forgotten password"), "Town/city of birth"));
        AppRunner.back();
        // The password screen is reused after going back, and the password set by the reset must
        // now be accepted.
        list = submit(password, "Continue", R.id.dp_pwd1, "lighthouse");
        assertEquals(DocsViewActivity.class, list.getClass());
    }

    @Test
    public void wrongPasswordWrongAnswerAndUnmatchedPasswordsAreRefused() throws Exception {
        Activity password = login("H1002", "22 Mill Lane");
        // A refused password returns the same screen, with the backend's wording in the toast.
        assertEquals(password, submit(password, "Continue", R.id.dp_pwd1, "wrongpassword"));
        assertEquals("The password is incorrect. Please re-enter.", ShadowToast.getTextOfLatestToast());

        Activity reset = submit(password, "Forgotten password");
        assertEquals(reset, submit(reset, "Continue", R.id.dr_answer, "Tiddles"));
        assertEquals("The answer to the reset question is incorrect. Please correct and re-enter.", ShadowToast.getTextOfLatestToast());

        // After a wrong answer the same reset screen still accepts the right one and moves on.
        Activity newPassword = submit(reset, "Continue", R.id.dr_answer, "Rex");
        assertEquals(DocsResetPasswordActivity.class, newPassword.getClass());
        // The confirmation differs from the password by one letter, so the screen stays put.
        assertEquals(newPassword, submit(newPassword, "Continue", R.id.drp_pwd1, "meadowlark", R.id.drp_pwd2, "meadowlarks",
                R.id.drp_question, "First school", R.id.drp_answer, "St Mary's"));
        assertEquals("Passwords do not match, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginReplyWithoutItsQuestionIsAnError() throws Exception {
        // parseNetworkResponse cannot be called from here, so it is looked up by reflection and
        // made accessible.
        Method parse = NetworkRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        // The URL and nulls only satisfy the constructor; nothing is sent, because only the parser
        // runs.
        NetworkRequest request = new NetworkRequest(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8080", 0, null, null, null, null);
        // This reply must come back as an unsuccessful Response, not as a success and not as a
        // thrown exception.
        assertFalse(((Response<?>) parse.invoke(request, new NetworkResponse("PWD/1002/2002".getBytes()))).isSuccess());
    }

    @Test
    public void laterRequestsReuseTheRequestThreads() throws Exception {
        Activity password = login("H1002", "22 Mill Lane");
        // Counts Volley NetworkDispatcher threads after the first request has run.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        submit(password, "Continue", R.id.dp_pwd1, "wrongpassword");
        // The count is unchanged after another request, so the request queue and its threads are
        // reused, not built again.
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }
}
