/*
 * Finds the launcher activity through the package manager, so it starts whatever the manifest
 * marks as the entry point. It can then navigate to the url system property, runs the main looper
 * for a while and prints the title, address bar, last loaded URL, tab count and any open dialog.
 */
package com.evnoza.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import vendor.VendorApiServer;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. Run by the
 * README's start command (mvn -B -q test -Dtest=Launch -Durl=ADDRESS); the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        VendorApiServer api = VendorApiServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher entry, and its component
        // names the class that is built on the next line.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

        EditText address = (EditText) activity.findViewById(R.id.address);
        // An empty or absent url property leaves the start page as it was loaded.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            address.setText(url);
            // Fires the address bar's editor listener just as the Go key would.
            address.onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        // Lets the banner and the review prompt's config arrive.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 25 ms give about one second of real time, and each idle runs
            // whatever callbacks were posted to the main looper meanwhile.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Title:       " + activity.getTitle());
        System.out.println("Address bar: " + address.getText());
        // The view with id web is looked up from the activity, which holds the current tab's view.
        System.out.println("Page loaded: " + shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        Object tabs = shadowOf(activity).getOptionsMenu().findItem(R.id.action_tabs).getActionView();
        // The count is read by reflection from the action view's count field.
        System.out.println("Tabs:        " + ReflectionHelpers.getField(tabs, "count"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // An AlertDialog is printed as its message, and any other dialog through toString.
            System.out.println("Dialog:      " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : dialog));
        }
        api.stop();
    }
}
