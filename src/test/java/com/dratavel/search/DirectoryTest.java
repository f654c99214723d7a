/*
 * Tests the adviser directory reached from the menu. Each test starts the backend, grants both
 * location permissions, saves a parent selection so launch shows the menu, and keeps that menu in
 * mMenu. The helpers click, pick and search each cause a screen change and then call await. await
 * polls AppRunner.follow for up to 5000 ms until the expected activity class is on top and asserts
 * it. rows reads a list's adapter count. A few tests build one activity directly with Robolectric
 * to see how it copes with the static StartActivity.gFirms list or with no list at all.
 */
package com.dratavel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dratavel.dratavel.R;
import com.dratavel.edu.ChoicesActivity;
import com.dratavel.edu.ContactDetails;
import com.dratavel.edu.ResultMapViewActivity;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.Persist;
import com.dratavel.run.AppRunner;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

/** The directory search from the menu (J25-J30) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * The application's shadow controls permissions, location, package lookups and the intents the
     * app starts, so every test reaches the system through it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Activity mMenu;

    @Before
    public void startApp() throws Exception {
        Backend.startShared();
        // Both location permissions are granted before launch, so the search screen can read a
        // last known location without asking.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Persist.saveSelected("users.ser", Collections.singletonList("parent"));
        mMenu = AppRunner.launch();
    }

    private static List<String> texts(Activity screen) {
        return AppRunner.texts(screen.getWindow().getDecorView());
    }

    /**
     * The result of waitFor is ignored on purpose. The assertEquals after it reports which class
     * actually came up when the expected one never did.
     */
    private static Activity await(Class<?> screen) throws Exception {
        AppRunner.waitFor(() -> AppRunner.follow().getClass() == screen, 5000);
        assertEquals(screen, AppRunner.top().getClass());
        return AppRunner.top();
    }

    private static Activity click(Activity screen, String text, Class<?> next) throws Exception {
        AppRunner.click(screen, text);
        return await(next);
    }

    /**
     * Clicks by position in the list with the given id rather than by shown text, so rows whose
     * text is long or repeated can still be picked.
     */
    private static Activity pick(Activity screen, int list, int row, Class<?> next) throws Exception {
        shadowOf((ListView) screen.findViewById(list)).performItemClick(row);
        return await(next);
    }

    private static Activity search(Activity screen, Class<?> next) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.searchmenu);
        return await(next);
    }

    /**
     * Counts the adapter's entries, which includes rows scrolled out of view.
     */
    private static int rows(Activity screen, int list) {
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void nearestOfficesAreThoseClosestToTheLastKnownLocation() throws Exception {
        // A GPS fix near Cork is set before the search screen opens, so searching with empty
        // fields orders firms by distance from it; the second text shown is the nearest firm's
        // name.
        Location cork = new Location(LocationManager.GPS_PROVIDER);
        cork.setLatitude(51.90);
        cork.setLongitude(-8.47);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, cork);
        Activity firms = search(click(mMenu, "Find an adviser", SearchActivity.class), FirmsActivity.class);
        assertEquals("Lee Valley Partners", texts(firms).get(1));
        // each firm is asked for in its own city: Cork, then Galway
        assertEquals(2, rows(pick(firms, R.id.firms_lv_results, 0, ResultsActivity.class), R.id.lv_results));
        AppRunner.back();
        assertEquals(1, rows(pick(firms, R.id.firms_lv_results, 1, ResultsActivity.class), R.id.lv_results));
    }

    @Test
    public void stateSearchListsTheFirmsOfTheState() throws Exception {
        Activity screen = click(mMenu, "Find an adviser", SearchActivity.class);
        AppRunner.click(screen, "Find by state");
        ((EditText) screen.findViewById(R.id.ef_state)).setText("Munster");
        Activity firms = search(screen, FirmsActivity.class);
        // Exactly one firm matches the state typed in the field.
        assertEquals(1, rows(firms, R.id.firms_lv_results));
        assertTrue(texts(firms).contains("Lee Valley Partners"));
    }

    @Test
    public void searchWithNoMatchSaysSoAndStays() throws Exception {
        Activity screen = click(mMenu, "Find an adviser", SearchActivity.class);
        AppRunner.click(screen, "Find by state");
        ((EditText) screen.findViewById(R.id.ef_state)).setText("Atlantis");
        shadowOf(screen).clickMenuItem(R.id.searchmenu);
        // The no-match toast may come after the backend answers, so it is polled for; follow then
        // still returns the search screen because no new screen was started.
        assertTrue(AppRunner.waitFor(() -> "No matches found".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(screen, AppRunner.follow());
    }

    @Test
    public void fullSearchRefusesAnEmptyFormAndRefinesABroadOne() throws Exception {
        Activity screen = click(mMenu, "Find an adviser", SearchActivity.class);
        AutoCompleteTextView company = screen.findViewById(R.id.ef_company);
        // the suggestion lists arrive from the server after the menu shows; full mode takes them when chosen
        assertTrue(AppRunner.waitFor(() -> {
            AppRunner.click(screen, "Find by state");
            AppRunner.click(screen, "Full search");
            return company.getAdapter() != null;
        }, 5000));
        assertEquals("Harbour Partners", company.getAdapter().getItem(0));
        shadowOf(screen).clickMenuItem(R.id.searchmenu);
        // Save with every field empty is refused with a toast, and no screen opens.
        assertEquals("Please fill in at least one field", ShadowToast.getTextOfLatestToast());
        assertEquals(screen, AppRunner.follow());

        company.setText("Partners");
        ((Spinner) screen.findViewById(R.id.sp_skill)).setSelection(1);
        Activity refine = search(screen, RefineActivity.class);
        assertTrue(texts(refine).containsAll(Arrays.asList("France (3)", "Ireland (5)", "United Kingdom (5)")));
        Activity results = pick(refine, R.id.lv_results, 1, ResultsActivity.class);
        // Row 1 of the refine list opens a result list of 5 people.
        assertEquals(5, rows(results, R.id.lv_results));
    }

    @Test
    public void countriesLeadToCitiesFirmsAndPeople() throws Exception {
        Activity countries = click(mMenu, "Countries", CountriesActivity.class);
        assertTrue(texts(countries).containsAll(Arrays.asList("France", "Ireland", "United Kingdom")));
        // Index 1 picks the second country row and then the second city row; the first firm in
        // that city leads to 3 people.
        Activity cities = pick(countries, R.id.countries_lv_results, 1, CitiesActivity.class);
        assertTrue(texts(cities).containsAll(Arrays.asList("Cork", "Dublin", "Galway")));
        Activity firms = pick(cities, R.id.cities_lv_results, 1, FirmsActivity.class);
        assertTrue(texts(firms).contains("Harbour Partners"));
        Activity people = pick(firms, R.id.firms_lv_results, 0, ResultsActivity.class);
        assertEquals(3, rows(people, R.id.lv_results));
    }

    @Test
    public void detailsShowExpertiseAndSaveShareAndMapTheContact() throws Exception {
        Activity screen = click(mMenu, "Find an adviser", SearchActivity.class);
        AppRunner.click(screen, "Full search");
        ((EditText) screen.findViewById(R.id.ef_last_name)).setText("Murphy");
        Activity results = search(screen, ResultsActivity.class);
        Activity details = pick(results, R.id.lv_results, 0, DetailsActivity.class);
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Aoife Murphy") && texts.contains("+353 1 555 0101"));
        // The skills text is the one shown right after the "Skills" label, and it has to name both
        // expertise entries.
        String skills = texts.get(texts.indexOf("Skills") + 1);
        assertTrue(skills, skills.contains("Contact partner") && skills.contains("Taxation"));

        AppRunner.click(details, "Add to contacts");
        // Add to contacts fires an insert intent on the contacts URI carrying the person's name,
        // which Robolectric records instead of starting.
        Intent insert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Aoife Murphy", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // A made-up mail handler for ACTION_SEND with type plain/text is registered so that a
        // share target exists. Share then starts a chooser that wraps the real intent in
        // EXTRA_INTENT.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);
        AppRunner.click(details, "Share");
        Intent share = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri vcard = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The vCard is offered through the app's cached file provider, and the test reads it back
        // through the content resolver.
        assertTrue(vcard.toString(), vcard.toString().startsWith("content://com.dratavel.search.cachedfileprovider/"));
        String card = new Scanner(mApp.getContentResolver().openInputStream(vcard), "UTF-8").useDelimiter("\\A").next();
        // The N field holds last name then first name, and GEO holds latitude;longitude of the
        // person's office.
        assertTrue(card, card.contains("N:Murphy;Aoife;;;") && card.contains("GEO:53.339;-6.249"));

        Activity map = click(details, "Show on map", ResultMapViewActivity.class);
        // The map screen's first text starts with "Camera" followed by the contact's latitude.
        assertTrue(texts(map).get(0).startsWith("Camera 53.339"));
    }

    @Test
    public void aboutShowsTheContactsAndOpensTheSecretariatList() throws Exception {
        Activity about = click(mMenu, "About the school", AboutActivity.class);
        assertTrue(texts(about).contains("office@example.org"));
        Activity list = click(about, "Contact the secretariat", ChoicesActivity.class);
        assertTrue(texts(list).contains("Call the secretariat"));
    }

    @Test
    public void aFirmNamedOnOneLineShowsItsName() throws Exception {
        ContactDetails firm = new ContactDetails();
        firm.setName("Harbour Partners");
        StartActivity.gFirms = new ArrayList<>(Collections.singletonList(firm));
        // Built directly, with gFirms holding a single firm that has only a name set, bypassing
        // any search.
        Activity firms = Robolectric.buildActivity(FirmsActivity.class).setup().get();
        assertTrue(texts(firms).toString(), texts(firms).contains("Harbour Partners"));
    }

    @Test
    public void resultsOpenedWithoutAListShowNoRows() throws Exception {
        // Opened with no list in its intent, the results screen must still set up, with an empty
        // adapter.
        Activity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        assertEquals(0, rows(results, R.id.lv_results));
    }

    /**
     * Sets a last known fix near Cork for the given provider and returns the location manager, so
     * a test can also inspect its update listeners.
     */
    private LocationManager lastKnownInCork(String provider) {
        Location cork = new Location(provider);
        cork.setLatitude(51.90);
        cork.setLongitude(-8.47);
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(provider, cork);
        return manager;
    }

    @Test
    public void locationIsAskedForOnceAndApproximateLocationFindsTheNearest() throws Exception {
        // With both permissions denied, setting up the search screen makes it ask for them.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // one request for both: a second one while the first is pending would be refused
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)),
                new HashSet<>(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)));
        // Clears the intent for the system's permission screen, so a later follow does not try to
        // start it as an app screen.
        shadowOf(mApp).clearNextStartedActivities();   // the system's permission screen
        // the user allows approximate location only
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the network provider has a fix, matching the approximate permission; the nearest
        // firm is still found from it.
        lastKnownInCork(LocationManager.NETWORK_PROVIDER);
        assertEquals("Lee Valley Partners", texts(search(screen, FirmsActivity.class)).get(1));
    }

    @Test
    public void locationUpdatesStopWhileTheSearchScreenIsHidden() throws Exception {
        LocationManager manager = lastKnownInCork(LocationManager.GPS_PROVIDER);
        Activity screen = click(mMenu, "Find an adviser", SearchActivity.class);
        // The search screen listens for updates while shown, drops the listener once the firm list
        // covers it, and listens again after back uncovers it.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(screen));
        search(screen, FirmsActivity.class);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(screen));
        AppRunner.back();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(screen));
    }

    @Test
    public void sharedCardPutsStreetAndCountryInTheirAddressSlots() throws Exception {
        Activity screen = click(mMenu, "Find an adviser", SearchActivity.class);
        AppRunner.click(screen, "Full search");
        ((EditText) screen.findViewById(R.id.ef_last_name)).setText("Murphy");
        Activity details = pick(search(screen, ResultsActivity.class), R.id.lv_results, 0, DetailsActivity.class);
        AppRunner.click(details, "Share");
        // Share writes the card as a .vcf file in the cache directory, and the first such file is
        // read.
        File card = mApp.getCacheDir().listFiles((dir, name) -> name.endsWith(".vcf"))[0];
        String text = new String(Files.readAllBytes(card.toPath()), StandardCharsets.UTF_8);
        // The vCard ADR slots run post-office box, extended address, street, city, region, postal
        // code, country. The street, city and country land in their slots, and the empty ones stay
        // empty.
        assertTrue(text, text.contains("ADR;WORK:;;12 Merrion Square;Dublin;;;Ireland\n"));
    }

    @Test
    public void theSameMatchTwiceIsOneEntryInASet() {
        ContactDetails first = new ContactDetails();
        ContactDetails again = new ContactDetails();
        first.setMatchReference(7);
        again.setMatchReference(7);
        // Two details that set only the same match reference count as one set entry, so equals and
        // hashCode treat them as the same.
        assertEquals(1, new HashSet<>(Arrays.asList(first, again)).size());
    }
}
