/*
 * Tests the contact form the browser opens from its menu. Each test fills the form's three fields
 * and clicks the positive button. It then checks either the inline error line or the request the
 * form hands to ApiIntentService. Robolectric records started services but does not run them, so
 * runService takes the recorded intent and runs the service on the test thread. That lets a test
 * read the toast and the message the local VendorApiServer kept. The server's JVM proxy properties
 * are process-wide, so a test that starts one must stop it, which the @After step does.
 */
package com.evnoza.browser.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnoza.browser.R;
import com.evnoza.browser.activities.BrowserActivity;
import com.evnoza.services.ApiIntentService;

import java.net.InetAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class ContactUsDialogTest {
    /**
     * The shadow of this application records every started service, which is how the tests see
     * what the form asked for.
     */
    Application app = RuntimeEnvironment.getApplication();
    VendorApiServer api;
    Dialog dialog;

    @Before
    public void openFromTheBrowserMenu() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Going through the menu item also checks that action_contact is wired to this dialog,
        // which getLatestDialog then returns.
        shadowOf(browser).clickMenuItem(R.id.action_contact);
        dialog = ShadowDialog.getLatestDialog();
        // Drops services the activity started while launching, so getNextStartedService later sees
        // only what the form started and the null check in the error test holds.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopServer() {
        // api stays null in tests that start no server; stop also clears the proxy properties so
        // later tests are not routed to a dead port.
        if (api != null) api.stop();
    }

    /**
     * Sets all three fields on every call, so a second call replaces the first call's text rather
     * than adding to it.
     */
    void send(String email, String subject, String body) {
        ((EditText) dialog.findViewById(R.id.contactEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.contactSubject)).setText(subject);
        ((EditText) dialog.findViewById(R.id.contactMessage)).setText(body);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    /** Runs the service that the form started, as Android would. */
    void runService() {
        Intent request = shadowOf(app).getNextStartedService();
        // Checks the action before running, so a form that started some other request fails here
        // instead of at the toast.
        assertEquals(ApiIntentService.ACTION_SEND_CONTACT_US, request.getAction());
        // handleIntent runs the service's work synchronously, so its toast can be read as soon as
        // this returns.
        Robolectric.buildIntentService(ApiIntentService.class, request).create().handleIntent();
    }

    @Test
    public void aGoodFormIsSentAndToasted() throws Exception {
        api = VendorApiServer.start();
        // The address has upper case, a subdomain and a hyphen, so the form is expected to accept
        // it and pass it on unchanged.
        send("me@mail.my-site.COM", "Hello", "It works.");
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        runService();
        assertEquals("Message sent successfully.", ShadowToast.getTextOfLatestToast());
        // get(0) is the only message the server kept; its keys are the form field names posted to
        // contact.php.
        Map<String, String> message = api.getMessages().get(0);
        assertEquals("me@mail.my-site.COM", message.get("email"));
        assertEquals("It works.", message.get("body"));
    }

    @Test
    public void emptyFieldOrBadEmailIsShownAndNothingSent() {
        TextView message = (TextView) dialog.findViewById(R.id.message);
        // The error line starts hidden and is expected to show only after a failed check.
        assertEquals(View.GONE, message.getVisibility());
        // The email is valid but the subject is empty, so the text must be the contact_empty
        // string rather than the email error.
        send("me@example.com", "", "body");
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.contact_empty), message.getText().toString());

        // Every field is filled but the email is malformed, so the same line now carries the email
        // error.
        send("not an email", "Hello", "body");
        assertEquals("Please enter a valid email address.", message.getText().toString());
        // Neither bad submit may close the dialog or start a service; the null relies on setUp
        // having cleared earlier services.
        assertFalse(shadowOf(dialog).hasBeenDismissed());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedSendIsToasted() throws Exception {
        // The server's port, closed once it stops.
        VendorApiServer closed = VendorApiServer.start();
        // Takes the port from the property start set, because stop clears it on the next line.
        String port = System.getProperty("http.proxyPort");
        // Once stopped, nothing listens on that port, so the service's request is refused.
        closed.stop();
        // stop cleared both proxy properties, so they are set again to route the request to the
        // closed port.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", port);
        send("me@example.com", "Hello", "body");
        runService();
        System.clearProperty("http.proxyPort");
        assertEquals("Unable to send, please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
