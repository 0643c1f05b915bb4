/*
 * Tests ReviewsManager's review prompt in three areas. The first is how often it appears, counted
 * by the "reviews_nag_counter" preference. The second is which texts it shows from the config the
 * local VendorApiServer serves. The third is what its buttons write back to the default
 * preferences ("review_sent", "never_clicked"). When the config comes from the server, the prompt
 * may appear only after the main looper has run more work, so those tests poll with waitForDialog.
 * Managers built with R.layout.dialog_review are expected to show their dialog before checkReview
 * returns.
 */
package com.evnoza.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.evnoza.R;
import com.evnoza.browser.activities.BrowserActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReviewsManagerTest {
    /**
     * Gives a test its own folder for a replacement config, removed after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    VendorApiServer api;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The preferences the manager is expected to keep its counter and flags in; each
        // Robolectric test starts with them empty.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Stopping also clears the JVM proxy properties the server set.
        if (api != null) api.stop();
    }

    static void waitForDialog() throws InterruptedException {
        // Polls at most 200 times at 25 ms, about five seconds, idling the main looper each time
        // so posted work can show the dialog. If time runs out it returns quietly, and the next
        // assert meets a null dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launchPromptsOnScheduleWithTheServersTexts() throws Exception {
        api = VendorApiServer.start();
        // Reads the same file the server serves, so the expectations follow any edit to it. Index
        // 1 is the launch count that prompts, 2 the message and 3 the positive button's text.
        JSONArray config = new JSONArray(new String(Files.readAllBytes(new File("stubs/vendor/ratings-config.json").toPath())));
        // Starting one below config[1] makes this launch's increment reach it; if config[1] were
        // 6, the counter goes from 5 to 6 and the prompt shows.
        prefs.edit().putInt("reviews_nag_counter", config.getInt(1) - 1).commit();

        Activity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        waitForDialog();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(config.getString(2), shadowOf(alert).getMessage().toString());
        assertEquals(config.getString(3), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The launch is expected to have added exactly one to the counter.
        assertEquals(config.getInt(1), prefs.getInt("reviews_nag_counter", 0));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("review_sent", false));
        // Yes is expected to open the store page for the browser's package.
        assertEquals("market://details?id=com.evnoza.browser", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aConfigNotSixLongKeepsTheDefaults() throws Exception {
        // Only three entries instead of six, which the manager is expected to reject, keeping its
        // built-in message.
        Files.write(folder.newFile("ratings-config.json").toPath(), "[2, 1, \"Rate?\"]".getBytes());
        // Serving this folder means the short config is the only one the manager can fetch.
        api = VendorApiServer.start(folder.getRoot());
        prefs.edit().putInt("reviews_nag_counter", 5).commit();

        new ReviewsManager(Robolectric.buildActivity(Activity.class).setup().get()).askForReview();
        waitForDialog();
        assertEquals("Will you please give a quick rating and review of this app in the Play store?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void scheduleFollowsFirstAppearanceAndFrequency() {
        // With a fresh counter and no config, checkReview is expected to be true only on launches
        // 6, 24 and 42. That is a first prompt at 6, then one every 18 launches (6 + 18 = 24, 24 +
        // 18 = 42).
        ReviewsManager manager = new ReviewsManager(Robolectric.buildActivity(Activity.class).setup().get(), R.layout.dialog_review);
        for (int launch = 1; launch <= 42; launch++) {
            assertEquals("launch " + launch, launch == 6 || launch == 24 || launch == 42, manager.checkReview());
        }
    }

    Dialog customPrompt(ReviewsManager manager) {
        // Counter 5 makes this call the sixth launch, which the schedule test shows prompts.
        prefs.edit().putInt("reviews_nag_counter", 5).commit();
        assertTrue(manager.checkReview());
        // The custom-layout dialog is expected to be up already, with no looper idling.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesWithNoStoreInstalledStillEndsPrompts() {
        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent, as when no store app is installed. Yes must still set review_sent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ReviewsManager manager = new ReviewsManager(Robolectric.buildActivity(Activity.class).setup().get(), R.layout.dialog_review);
        customPrompt(manager).findViewById(R.id.yesButton).performClick();
        assertTrue(prefs.getBoolean("review_sent", false));
    }

    @Test
    public void customLayoutNotNowAndNever() {
        ReviewsManager manager = new ReviewsManager(Robolectric.buildActivity(Activity.class).setup().get(), R.layout.dialog_review);
        Button notNow = (Button) customPrompt(manager).findViewById(R.id.noButton);
        assertEquals("Not Now", notNow.getText().toString());
        notNow.performClick();
        // Not now records USER_DECLINED but sets neither flag, so the prompt can return.
        assertEquals(ReviewsManager.RESULT.USER_DECLINED, manager.getLastResult());
        assertFalse(prefs.getBoolean("never_clicked", false));
        assertFalse(prefs.getBoolean("review_sent", false));

        // A second prompt appears because not now left both flags unset.
        Dialog dialog = customPrompt(manager);
        dialog.findViewById(R.id.neverButton).performClick();
        assertTrue(prefs.getBoolean("never_clicked", false));
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        // Forgets earlier dialogs so the null check below can only see a new one.
        ShadowDialog.reset();
        // Puts the counter back on a prompting launch, so only never_clicked can explain why no
        // prompt appears.
        prefs.edit().putInt("reviews_nag_counter", 5).commit();
        assertFalse(manager.checkReview());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
