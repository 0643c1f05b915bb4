/*
 * Drives the FAQ screen end to end under Robolectric against a local VendorApiServer. Setup opens
 * the screen from the browser's menu, and each test starts the server with some content. shown
 * then runs the FAQ request service by hand and reads back what the screen loaded into its
 * WebView. A default server gives the FAQ page, an empty sections list gives the error text, and a
 * missing folder gives a failed request.
 */
package com.evnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.evnoza.R;
import com.evnoza.browser.activities.BrowserActivity;
import com.evnoza.services.ApiIntentService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    VendorApiServer api;
    FAQActivity activity;

    @Before
    public void openFromTheBrowserMenu() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(browser).clickMenuItem(com.evnoza.browser.R.id.action_faq);
        // The FAQ activity is built from the very intent that the menu click started.
        activity = Robolectric.buildActivity(FAQActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServer() {
        if (api != null) api.stop();
    }

    /** Runs the service that the screen asked for, as Android would, and answers what it shows. */
    String shown() {
        Intent request;
        do {
            // Other started services, such as the push registration, are skipped until the FAQ
            // request comes up.
            request = shadowOf(app).getNextStartedService();
        } while (!ApiIntentService.ACTION_GET_FAQS.equals(request.getAction()));
        // Robolectric does not run started services by itself, so handleIntent runs the request
        // synchronously here.
        Robolectric.buildIntentService(ApiIntentService.class, request).create().handleIntent();
        WebView content = (WebView) activity.findViewById(R.id.faqsContent);
        // null means the screen never loaded any data into the view.
        return shadowOf(content).getLastLoadData() == null ? null : shadowOf(content).getLastLoadData().data;
    }

    @Test
    public void showsTheServersFaqsAndDoneCloses() throws Exception {
        api = VendorApiServer.start();
        String html = shown();
        assertTrue(html, html.startsWith("<html><body><h1>Frequently Asked Questions (FAQ)</h1><h2>Browsing</h2>"
                + "<p><strong>How do I open a link in a new tab?</strong></p>"));
        activity.findViewById(R.id.faqs_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorTextWhenNoSections() throws Exception {
        Files.write(folder.newFile("faqs.json").toPath(), "{\"faqs\":{\"sections\":[]}}".getBytes());
        api = VendorApiServer.start(folder.getRoot());
        assertEquals("Error - Could not retrieve FAQs at this time.", shown());
    }

    @Test
    public void failedRequestLeavesTheViewUntouched() throws Exception {
        // A folder that does not exist makes the request fail, and the screen must then leave the
        // WebView as it was.
        api = VendorApiServer.start(new File("no such folder"));
        assertNull(shown());
    }
}
