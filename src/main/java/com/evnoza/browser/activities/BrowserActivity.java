/*
 * Hosts a tabbed browser. Each tab is a BrowserFragment held in the tabs list and in the fragment
 * manager under the tag "tab" plus its id, and only the current tab stays attached. The address
 * bar's editor action, the menu items and the tab dialog all act on current. The fragments report
 * page events back through the Callbacks methods, which change the shared address bar, progress
 * bar and title only for the current tab. On recreation the tab list is rebuilt from the fragment
 * manager using the saved nextId and current id, so onSaveInstanceState must keep both in step
 * with addTab.
 */
package com.evnoza.browser.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnoza.activities.FAQActivity;
import com.evnoza.browser.App;
import com.evnoza.browser.R;
import com.evnoza.browser.dialogs.ContactUsDialog;
import com.evnoza.browser.fragments.BrowserFragment;
import com.evnoza.browser.widgets.TabsActionView;
import com.evnoza.helpers.AdHelper;
import com.evnoza.managers.ReviewsManager;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser screen: an address bar, a progress bar and one BrowserFragment a tab, of which the
 * current one is attached and the others detached.
 */
public class BrowserActivity extends FragmentActivity implements BrowserFragment.Callbacks {

    /**
     * Tabs in creation order; showTabs lists them in this order and maps the picked position
     * straight back into it, so the dialog's item i is tabs.get(i).
     */
    final List<BrowserFragment> tabs = new ArrayList<>();
    /**
     * The attached tab that the address bar, menu and callbacks act on; null only until the first
     * tab is added or restored.
     */
    BrowserFragment current;
    /** The id that the next new tab gets; fragment tags are "tab" + id. */
    int nextId = 0;
    /** Page loads counted for AdHelper.getInterstitialAd, from 1. */
    int interstitialCounter = 1;

    EditText address;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        address = (EditText) findViewById(R.id.address);
        progress = (ProgressBar) findViewById(R.id.progress);
        // Any editor action on the address bar, not only Go, sends the typed text to the current
        // tab, which decides whether to load it or search for it.
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                current.go(v.getText().toString());
                return true;
            }
        });

        // A fresh start opens one tab on the saved home page and may prompt for a review; a
        // restart skips both.
        if (savedInstanceState == null) {
            addTab(App.getApp().getSettings().getHomePage());
            ReviewsManager.askForReview(this);
        } else {
            // The fragment manager has restored the tabs: keep them, each reloads its own address.
            nextId = savedInstanceState.getInt("nextId");
            // Ids run from 0 to nextId minus 1, so probing each tag rebuilds tabs in id order,
            // which is creation order, and skips ids with no fragment; for example nextId 2 looks
            // up tab0 and tab1.
            for (int id = 0; id < nextId; id++) {
                BrowserFragment tab = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("tab" + id);
                if (tab != null) tabs.add(tab);
            }
            // The current pointer is restored by tag from the saved id rather than by list
            // position.
            current = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("tab" + savedInstanceState.getInt("current"));
        }

        // The banner is requested on every creation, restored or not.
        AdHelper.getBannerAd(this, (AdView) findViewById(R.id.adView));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate; without nextId the restore loop would find no
        // tabs.
        outState.putInt("nextId", nextId);
        outState.putInt("current", current.mId);
    }

    void addTab(String url) {
        BrowserFragment tab = BrowserFragment.newInstance(nextId, url);
        tabs.add(tab);
        // The tag uses the id before the increment, so the first tab is tab0 and nextId becomes 1;
        // the commit itself runs later on the main thread.
        getSupportFragmentManager().beginTransaction().add(R.id.tabs, tab, "tab" + nextId++).commit();
        switchTo(tab);
    }

    /**
     * Detaches the current tab, which saves its history in onPause, and attaches the chosen one,
     * whose onCreateView restores it.
     */
    void switchTo(BrowserFragment tab) {
        if (tab != current) {
            // With no current tab, as for the very first one, the newly added fragment is already
            // attached and no transaction is needed.
            if (current != null) getSupportFragmentManager().beginTransaction().detach(current).attach(tab).commit();
            current = tab;
            // invalidateOptionsMenu rebuilds the menu so that the tab count shown by
            // TabsActionView is refreshed after a tab is added.
            address.setText(tab.getWebAddress());
            invalidateOptionsMenu();
        }
    }

    public void go(String url, boolean newTab) {
        if (newTab) {
            addTab(url);
        } else {
            current.go(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        // The count is set only while the menu is being created, which is why switchTo invalidates
        // the menu.
        TabsActionView tabsView = (TabsActionView) menu.findItem(R.id.action_tabs).getActionView();
        tabsView.setCount(tabs.size());
        tabsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabs();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                current.refresh();
                return true;
            case R.id.action_voice:
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // The request is started from the fragment so that the recognition result is
                // delivered to the current tab rather than to this activity.
                current.startActivityForResult(intent, 1337);
                return true;
            case R.id.action_faq:
                startActivity(new Intent(this, FAQActivity.class));
                return true;
            case R.id.action_contact:
                ContactUsDialog.Builder.from(this).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the tabs by title and switches to the one picked.
     */
    void showTabs() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tabs_title)
                .setItems(tabTitles(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's position in tabTitles, equal to its index in tabs.
                        switchTo(tabs.get(which));
                    }
                })
                .show();
    }

    String[] tabTitles() {
        String[] titles = new String[tabs.size()];
        // Each title is the tab's toString.
        for (int i = 0; i < titles.length; i++) titles[i] = tabs.get(i).toString();
        return titles;
    }

    @Override
    public void onBackPressed() {
        // The current tab gets the key first, for example to step back in its history; only when
        // it declines does the activity take the default action and finish.
        if (current == null || !current.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onProgressChanged(BrowserFragment fragment, int newProgress) {
        // Background tabs keep loading but must not move the shared progress bar, title or address
        // bar.
        if (fragment == current) progress.setProgress(newProgress);
    }

    @Override
    public void onTitleChanged(BrowserFragment fragment, String title) {
        if (fragment == current) setTitle(title);
    }

    @Override
    public void onPageStarted(BrowserFragment fragment, String address, Bitmap icon) {
        // A page start updates the address bar through the same path as an explicit address
        // change.
        onAddressChanged(fragment, address);
    }

    @Override
    public void onPageFinished(BrowserFragment fragment, String address) {
        // AdHelper takes the running count and returns the next one; only loads in the current tab
        // advance it.
        if (fragment == current) interstitialCounter = AdHelper.getInterstitialAd(this, interstitialCounter);
    }

    @Override
    public void onAddressChanged(BrowserFragment fragment, String address) {
        if (fragment == current) this.address.setText(address);
    }
}
