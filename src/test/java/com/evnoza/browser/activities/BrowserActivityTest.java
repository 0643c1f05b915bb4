/*
 * Exercises the browser screen under Robolectric. Before each test, start builds and sets up a
 * fresh BrowserActivity against a local VendorApiServer, which is stopped afterwards. The helpers
 * web and type reach the current tab's WebView and the address bar. The tests cover startup,
 * address handling, page callbacks, history, tabs, the link menu, recreation, voice search and ad
 * counts, mostly by reading the shadow WebView's last loaded URL.
 */
package com.evnoza.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evnoza.browser.App;
import com.evnoza.browser.R;
import com.evnoza.browser.fragments.BrowserFragment;
import com.evnoza.browser.widgets.TabsActionView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import vendor.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    ActivityController<BrowserActivity> controller;
    BrowserActivity activity;
    VendorApiServer api;

    @Before
    public void start() throws Exception {
        // The review prompt reads its config from the vendor API at launch.
        api = VendorApiServer.start();
        // The analytics event log is cleared so that each test sees only its own events.
        FlurryAgent.getLoggedEvents().clear();
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        api.stop();
    }

    WebView web() {
        // Looks the WebView up in the current tab's view each time, so after a switch it returns
        // the new tab's view.
        return (WebView) activity.current.getView().findViewById(R.id.web);
    }

    void type(String text) {
        EditText address = (EditText) activity.findViewById(R.id.address);
        address.setText(text);
        // Fires the editor listener as the Go key would, which sends the text to the current tab.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void startRegistersAndLoadsTheHomePage() {
        App app = App.getApp();
        // Startup must have set the analytics user id to the device's ANDROID_ID, started the push
        // registration with the sender id from resources, and given TapjoyConnect its app id.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), FlurryAgent.getUserId());
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
        assertEquals(app.getString(R.string.gcm_sender_id), registration.getStringExtra("sender"));
        assertEquals(app.getString(R.string.tapjoy_id), TapjoyConnect.getAppId());
        assertEquals(1, activity.tabs.size());
        // Exactly one tab opens, and it loads the home page.
        assertEquals(app.getSettings().getHomePage(), shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void goLoadsAddressesAndSearchesText() {
        type("example.com");
        assertEquals("http://example.com", shadowOf(web()).getLastLoadedUrl());
        type("https://example.org/a/b");
        assertEquals("https://example.org/a/b", shadowOf(web()).getLastLoadedUrl());
        type("cheap flights");
        // Text with a space is treated as a search, with the words joined by a plus sign in the
        // query.
        assertEquals("https://www.google.com/search?q=cheap+flights", shadowOf(web()).getLastLoadedUrl());
        // Mixed case, other top-level names and already-encoded paths are kept as typed after the
        // added scheme.
        for (String address : new String[] {"Example.com", "site.info", "example.com/~user/a%20b"}) {
            type(address);
            assertEquals("http://" + address, shadowOf(web()).getLastLoadedUrl());
        }
        // A scheme in mixed case counts as present and is not added again.
        type("Http://Example.com");
        assertEquals("Http://Example.com", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void pageCallbacksUpdateTheScreen() {
        WebView web = web();
        // Calls the tab's WebViewClient and WebChromeClient directly to check that each event
        // lands on the address bar, the title and the progress bar.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Example Domain");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals("http://example.com/", ((EditText) activity.findViewById(R.id.address)).getText().toString());
        assertEquals("Example Domain", activity.getTitle().toString());
        assertEquals(40, activity.progress.getProgress());
    }

    @Test
    public void navigateBackForwardRefreshAndBackKey() {
        WebView web = web();
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory("http://one.com");
        shadow.pushEntryToHistory("http://two.com");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPreparePanel refreshes the enabled state of the back and forward items from the
        // WebView's history.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.action_back).isEnabled());
        // Two history entries with the second one current allow back but not forward.
        assertFalse(menu.findItem(R.id.action_forward).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.action_back);
        assertEquals("http://one.com", web.getUrl());
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.action_forward).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_forward);
        assertEquals("http://two.com", web.getUrl());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh must reload exactly once.
        assertEquals(1, shadow.getReloadInvocations());

        // The back key first steps back in history and keeps the activity open; once no history is
        // left, the key finishes the activity.
        activity.onBackPressed();
        assertEquals("http://one.com", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsOpenCountSwitchAndKeepHistory() {
        BrowserFragment first = activity.current;
        shadowOf(web()).pushEntryToHistory("http://one.com");
        // A pause and resume must not keep the history of that moment for the switch below.
        controller.pause().resume();
        shadowOf(web()).pushEntryToHistory("http://two.com");

        activity.go("http://other.com", true);
        // Idling runs the pending fragment transactions before the new tab is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.tabs.size());
        assertNotSame(first, activity.current);
        assertEquals("http://other.com", shadowOf(web()).getLastLoadedUrl());

        TabsActionView tabsView = (TabsActionView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_tabs).getActionView();
        // The tab count on the action view is read by reflection and must include the new tab.
        assertEquals(2, (int) ReflectionHelpers.getField(tabsView, "count"));
        tabsView.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists exactly tabTitles, in tab order.
        assertEquals(Arrays.asList(activity.tabTitles()), Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, activity.current);
        // Switching back restores the first tab's history as it was saved on detach: two.com is
        // current, with one.com behind it.
        assertTrue(web().canGoBack());
        assertEquals("http://two.com", web().getUrl());
    }

    @Test
    public void linkMenuOpensCopiesAndSends() {
        WebView web = web();
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.com/"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.current.onCreateContextMenu(menu, web, null);
        // A link gets five context items; the ids used below are 2 for copy, 4 for share and 1 for
        // opening in a new tab.
        assertEquals(5, menu.size());

        assertTrue(menu.performIdentifierAction(2, 0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(menu.performIdentifierAction(4, 0));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://link.com/", send.getStringExtra(Intent.EXTRA_TEXT));

        // Opening in a new tab adds a second tab that loads the link.
        assertTrue(menu.performIdentifierAction(1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.tabs.size());
        assertEquals("http://link.com/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void recreateReloadsEachTabsAddress() {
        shadowOf(web()).pushEntryToHistory("http://first.com/");
        activity.go("http://second.com/", true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(web()).pushEntryToHistory("http://second.com/");

        // recreate saves state and builds a new activity, whose onCreate rebuilds both tabs from
        // the fragment manager.
        activity = controller.recreate().get();
        assertEquals(2, activity.tabs.size());
        // The restored current tab is the second one; it reloads its own address, which also fills
        // the address bar.
        assertEquals("http://second.com/", shadowOf(web()).getLastLoadedUrl());
        assertEquals("http://second.com/", ((EditText) activity.findViewById(R.id.address)).getText().toString());
        // The first tab reloads its address only when it is switched to.
        activity.switchTo(activity.tabs.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://first.com/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void voiceSearchGoesToTheFirstPhrase() {
        shadowOf(activity).clickMenuItem(R.id.action_voice);
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // The mask keeps the low 16 bits, since requests started from a fragment carry the
        // fragment's index in the upper bits.
        assertEquals(1337, shadowOf(activity).peekNextStartedActivityForResult().requestCode & 0xffff);
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("example.com", "example come")));
        // The result is routed to the fragment, which goes to the first phrase only.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("http://example.com", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void adsBannerAndInterstitialAtItsCounts() {
        shadowOf(Looper.getMainLooper()).idle();
        // After setup and idling, only the banner event has been logged.
        assertEquals(Arrays.asList("Ad - Banner Displayed"), FlurryAgent.getLoggedEvents());

        WebView web = web();
        int shown = InterstitialAd.getShownCount();
        for (int load = 1; load <= 3; load++) {
            shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/");
            shadowOf(Looper.getMainLooper()).idle();
            // With the counter starting at 1, the first two finished loads show nothing and the
            // third shows one interstitial, which is logged as the second event.
            assertEquals(load < 3 ? shown : shown + 1, InterstitialAd.getShownCount());
        }
        assertEquals("Ad - Interstitial Displayed", FlurryAgent.getLoggedEvents().get(1));
    }
}
