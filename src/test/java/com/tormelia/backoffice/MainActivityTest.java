/*
 * Robolectric tests of the main screen's web view: which page it loads from saved settings, and
 * how the refresh menu, connectivity broadcasts and load errors change it. A further test checks
 * that compiled resource ids match R. Each test seeds preferences through Launcher before
 * launching, so the launch reads them. It then inspects the web view's shadow for the last loaded
 * URL or HTML data.
 */
package com.tormelia.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page built from domain "pizza" and restaurantID "42"; the tests expect exactly this URL
     * whenever both are saved.
     */
    private static final String PAGE = "https://pizza.ordering-service.example/takeaway?restaurantId=42";

    private WebView launchWebView() throws Exception {
        return Launcher.launch().get().findViewById(R.id.webView);
    }

    @Test
    public void showsThePageOfTheSavedRestaurantAndRefreshesIt() throws Exception {
        Launcher.prefs().edit().putString("domain", "pizza").putString("restaurantID", "42").commit();
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Loading a blank page first makes the next assertion prove that the refresh reloaded the
        // saved page, rather than leaving it in place.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showsTheSavedTakeawaysUrlWhileDomainOrRestaurantIdIsEmpty() throws Exception {
        // No restaurantID is saved here, so the activity is expected to load the saved
        // takeawaysUrl as it is.
        Launcher.prefs().edit().putString("domain", "pizza").putString("takeawaysUrl", "https://old.example/takeaway").commit();
        assertEquals("https://old.example/takeaway", shadowOf(launchWebView()).getLastLoadedUrl());
    }

    @Test
    public void showsTheNoConnectionPageWhileTheNetworkIsLost() throws Exception {
        Launcher.prefs().edit().putString("domain", "pizza").putString("restaurantID", "42").commit();
        WebView webView = launchWebView();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Clearing the active network and sending the connectivity broadcast drives the receiver's
        // lost branch; idling the main looper delivers the broadcast before the assertion.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("No internet connection detected!"));

        webView.loadUrl("about:blank");
        // A connected Wi-Fi network sends the receiver down its other branch, which should reload
        // the saved page over the blank one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showsTheNoConnectionPageOnlyWhenThePageItselfFailsToLoad() throws Exception {
        Launcher.prefs().edit().putString("domain", "pizza").putString("restaurantID", "42").commit();
        ShadowWebView webView = shadowOf(launchWebView());

        // Error -2 for a sub-resource URL must leave the page alone, so no HTML data is loaded;
        // the same error for the page's own URL in upper case does show it, so the match ignores
        // case.
        webView.getWebViewClient().onReceivedError(null, -2, "host lookup", "https://cdn.example/logo.png");
        assertNull(webView.getLastLoadData());

        webView.getWebViewClient().onReceivedError(null, -2, "host lookup", PAGE.toUpperCase());
        assertTrue(webView.getLastLoadData().data.contains("No internet connection detected!"));
    }

    /** aapt gives a resource left out of public.xml another id than R.java's, silently. */
    @Test
    public void everyCompiledResourceCarriesItsIdFromRJava() throws Exception {
        Map<String, Integer> rIds = new HashMap<>();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) rIds.put(type.getSimpleName() + "/" + field.getName(), field.getInt(null));
        }
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int compiled = 0;
        for (int type = 1; type <= 0x10; type++) {
            for (int entry = 0; entry < 0x100; entry++) {
                // Package 0x7f, type in bits 16 to 23, entry in the low bits; for example type 2,
                // entry 5 gives 0x7f020005. Only types 1 to 16 and entries below 256 are scanned.
                int id = 0x7f000000 | type << 16 | entry;
                String name;
                try {
                    // Dots become underscores because R field names cannot hold dots, so an entry
                    // "a.b" is looked up as "a_b".
                    name = resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_');
                } catch (Resources.NotFoundException notCompiled) {
                    continue;
                }
                // A resource missing from R gives null here, and the assertion fails with its name
                // as the message.
                assertEquals(name, rIds.get(name), Integer.valueOf(id));
                compiled++;
            }
        }
        // Guards against a scan that finds nothing and so would pass without checking anything.
        assertNotEquals(0, compiled);
    }
}
