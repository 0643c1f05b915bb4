/*
 * Checks that every setting written through the app's shared AppSettings is persisted. Each setter
 * is called once, then a second AppSettings built on the same App must read the same values back.
 * That holds only if the setters store the values rather than just keep them in the instance.
 */
package com.evnoza.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsOutliveARestart() {
        AppSettings settings = App.getApp().getSettings();
        settings.setHomePage("http://home.example.com");
        settings.setUrl("http://share.example.com");
        settings.setCloseOnExit(false);
        settings.setMinutesBeforeCloseOnExit(10);
        settings.setFirstRun(false);
        settings.setAllowNotifications(false);
        settings.setSoundNotifications("content://settings/system/notification_sound");
        settings.setVibrateNotifications(false);

        // A separate instance shares nothing with the first but the application's storage, as
        // after a restart.
        AppSettings restarted = new AppSettings(App.getApp());
        assertEquals("http://home.example.com", restarted.getHomePage());
        assertEquals("http://share.example.com", restarted.getUrl());
        assertFalse(restarted.isCloseOnExit());
        assertEquals(10, restarted.getMinutesBeforeCloseOnExit());
        assertFalse(restarted.isFirstRun());
        assertFalse(restarted.isAllowNotifications());
        assertEquals("content://settings/system/notification_sound", restarted.getSoundNotifications());
        assertFalse(restarted.isVibrateNotifications());
    }
}
