/*
 * Robolectric tests of the app's start through SplashActivity against TestServer: a stored city
 * goes straight to Home, a missing city goes to city selection and then sign-up, the drawer's city
 * header switches city, and a server that asks for a newer app stops the start at an update
 * dialog. Two tests change TestServer settings, and restoreServer puts them back after each test.
 * AppStart drives activities and waits on asynchronous loads, and text() reads a TextView inside
 * any parent view.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.imageloader.CacheManager;
import com.app.zipin.util.AutoScrollViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The app's start, from SplashActivity (the launcher) against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs after every test, whether it passed or failed, so a test that turned off the default
     * city or raised the app version does not leak that setting into the next one.
     */
    @After
    public void restoreServer() {
        TestServer.start().setDefaultCity(true);
        TestServer.start().setAppVersion(1);
    }

    @Test
    public void aStoredCityOpensHomeWithTheServersBannersAndCategories() {
        // Home for the default city, Hyderabad, whose server data gives three banners and three
        // top-level categories.
        MainActivity main = AppStart.toHome();
        assertEquals(3, ((AutoScrollViewPager) main.findViewById(R.id.bannersPager)).getAdapter().getCount());
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.mainProducts_ll);
        assertEquals(3, menu.getChildCount());
        assertEquals("Fruits & Vegetables", text(menu.getChildAt(0), R.id.mainProductName));
        assertEquals("Hyderabad", MainActivity.cityNameText.getText().toString());
    }

    @Test
    public void aFirstRunWithoutACityAsksForOneAndGoesOnToSignUp() {
        // Without a default city, the splash goes to CitySelectionActivity instead of Home.
        TestServer.start().setDefaultCity(false);
        final CitySelectionActivity cities = AppStart.next(AppStart.splash(), CitySelectionActivity.class);
        final ListView list = (ListView) cities.findViewById(R.id.CitiesListView);
        // The cities come from the server after the screen opens, so the adapter may still be null
        // or empty here.
        AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Row 1 is Bangalore. Clicking it below must store cityId "2" and cityName "Bangalore".
        assertEquals("Bangalore", text(list.getAdapter().getView(1, null, list), R.id.tv_searchTech));

        shadowOf(list).performItemClick(1);
        // The click saves the city and finishes the screen before sign-up starts, so the test
        // waits for finishing before it reads the started intent.
        AppStart.waitFor(() -> cities.isFinishing());
        Intent signup = shadowOf(cities).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertTrue(signup.getBooleanExtra("fromStarting", false));
        SharedPreferences prefs = cities.getSharedPreferences("ZIPIN", 0);
        assertEquals("2", prefs.getString("cityId", ""));
        assertEquals("Bangalore", prefs.getString("cityName", ""));
    }

    /**
     * Row 2 of the city list is Chennai, with cityId "3".
     */
    @Test
    public void theDrawersCityHeaderChangesTheCityAndHomeReloadsForIt() {
        MainActivity main = AppStart.toHome();
        main.findViewById(R.id.city_header).performClick();
        // The header starts the city list for a result. Robolectric does not launch it, so the
        // test builds CitiesActivity itself from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("fromMainActivity", false));
        final CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, intent).setup().get();
        final ListView list = (ListView) cities.findViewById(R.id.CitiesListView);
        AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(2);
        AppStart.waitFor(() -> cities.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());

        // With no cached home response for city 3 at this point, the non-null check at the end
        // shows that the reload fetched Chennai's home data.
        assertNull(CacheManager.getInstance(main).getEntry("home_json_response_3"));
        // Hands the list's result back to Home by hand, which is what triggers the reload for the
        // new city.
        shadowOf(main).receiveResult(intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        AppStart.homeLoaded(main);
        assertEquals("3", main.getSharedPreferences("ZIPIN", 0).getString("cityId", ""));
        assertEquals("Chennai", MainActivity.cityNameText.getText().toString());
        assertNotNull(CacheManager.getInstance(main).getEntry("home_json_response_3"));
    }

    @Test
    public void anOlderAppThanTheServerAsksForIsOfferedAnUpdateAndGoesNoFurther() {
        // Version 2 is newer than the app under test, so the splash shows the update dialog and
        // starts nothing.
        TestServer.start().setAppVersion(2);
        SplashActivity splash = AppStart.splash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Update", text(dialog.findViewById(android.R.id.content), R.id.OK));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        dialog.findViewById(R.id.OK).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent names the app by its package in the id query parameter.
        assertEquals("com.app.zipin", store.getData().getQueryParameter("id"));
        assertFalse(splash.isFinishing());
    }

    /**
     * Reads the text of the TextView with the given id inside parent.
     */
    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
