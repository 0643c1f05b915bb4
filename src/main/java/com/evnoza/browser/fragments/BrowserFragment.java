/*
 * Hosts one configured WebView, identified by mId, and forwards page start and finish, progress
 * and title events to the attached activity through Callbacks. Navigation comes in through go (an
 * address or a search), the back and forward options items, the link context menu, speech results
 * in onActivityResult, and onBackPressed. History is kept two ways. onPause snapshots the WebView
 * into the state bundle, which onCreateView restores when the view is rebuilt inside the same
 * fragment instance. onSaveInstanceState keeps only the id and current URL, for recreating the
 * fragment.
 */
package com.evnoza.browser.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnoza.browser.App;
import com.evnoza.browser.R;
import com.evnoza.browser.activities.BrowserActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach only when the activity implements it, so the client classes null-check it.
     * onAddressChanged is called directly in onCreateView's saved-instance path, so that path
     * relies on the activity implementing this interface.
     */
    public interface Callbacks {
        void onProgressChanged(BrowserFragment fragment, int newProgress);
        void onTitleChanged(BrowserFragment fragment, String title);
        void onPageStarted(BrowserFragment fragment, String address, Bitmap icon);
        void onPageFinished(BrowserFragment fragment, String address);
        void onAddressChanged(BrowserFragment fragment, String address);
    }

    /**
     * Stays -1 until onCreate reads the "id" argument. onCreateView compares it with the saved
     * "id" to decide whether a saved URL belongs to this fragment.
     */
    public int mId = -1;

    /**
     * Lives as long as the fragment instance, so it survives view destruction but not the
     * recreation of the fragment.
     */
    Bundle state = new Bundle();

    Callbacks callbacks;
    WebView web;

    public String getWebAddress() {
        return (web != null ? web.getUrl() : null);
    }

    public String getWebTitle() {
        return (web != null ? web.getTitle() : null);
    }

    /**
     * The "url" argument, when present, replaces the home page as the first page loaded.
     */
    public static BrowserFragment newInstance(int id, String address) {
        final BrowserFragment fragment = new BrowserFragment();
        final Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("url", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(getArguments() != null) {
            mId = getArguments().getInt("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_browser, null, false);
        // A WebView left from an earlier view is destroyed before the new one replaces it, and its
        // history has already been copied into state by onPause.
        if(web != null) web.destroy();
        web = (WebView) view.findViewById(R.id.web);

        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        web.setWebViewClient(new BrowserWebViewClient());
        web.setWebChromeClient(new BrowserWebChromeClient());

        // Order of precedence: a saved URL with a matching id is loaded first, and only that URL
        // comes back, without history. Otherwise a non-empty state snapshot is restored and then
        // cleared, so it is used once. Failing both, the argument URL or the home page is loaded.
        if(savedInstanceState != null && savedInstanceState.getInt("id", -1) == mId) {
            final String urlText = savedInstanceState.getString("url");
            callbacks.onAddressChanged(this, urlText);
            web.loadUrl(urlText);
        }
        else {
            final Bundle arguments = getArguments();
            String url = App.getApp().getSettings().getHomePage();
            if(arguments != null && arguments.containsKey("url")) {
                url = arguments.getString("url");
            }
            // Restored state takes precedence over the argument url or home page, and is then
            // cleared.
            if(state != null && !state.isEmpty()) {
                web.restoreState(state);
                state.clear();
            }
            else {
                web.loadUrl(url);
            }
        }

        // Without this registration, a long press on the page would not reach onCreateContextMenu.
        registerForContextMenu(web);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces any earlier snapshot, so the next onCreateView restores the latest history.
        if(web != null) {
            // Clearing first makes the bundle hold only the latest history, not a mix with an
            // older snapshot.
            state.clear();
            web.saveState(state);
        }
        // WebView.onPause and onResume are public only from Honeycomb on, hence the version check
        // here and in onResume.
        if(web != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) web.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(web != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) web.onResume();
    }

    @Override
    public void onDestroy() {
        if(web != null) web.destroy();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Needs web to exist, so it assumes onCreateView has already run.
        menu.findItem(R.id.action_back).setEnabled(web.canGoBack());
        menu.findItem(R.id.action_forward).setEnabled(web.canGoForward());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_back:
                web.goBack();
                break;
            case R.id.action_forward:
                web.goForward();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        WebView.HitTestResult result = web.getHitTestResult();

        // Only link hits (SRC_ANCHOR_TYPE) add items. Any other hit type leaves the menu to the
        // superclass.
        switch(result.getType()) {
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:

                final String url = result.getExtra();

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        boolean retValue = true;
                        // Item ids match the menu.add calls below: 1 opens the URL through
                        // BrowserActivity.go with true, 2 copies it to the clipboard and 4 shares
                        // it. Any other id returns false.
                        switch(item.getItemId()) {
                            case 1:
                                final BrowserActivity activity = (BrowserActivity) getActivity();
                                activity.go(url, true);
                                break;
                            case 2:
                                // The android.content ClipboardManager exists only from Honeycomb
                                // on, and older devices use the android.text one, which takes
                                // plain text.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
                                } else {
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(url);
                                }
                                break;
                            case 4:
                                final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
                                startActivity(intent);
                                break;
                            default:
                                retValue = false;
                        }
                        return retValue;
                    }
                };

                menu.setHeaderTitle(url);
                menu.add(0, 1, 0, "Open in new tab").setOnMenuItemClickListener(listener);
                menu.add(0, 2, 0, "Copy link address").setOnMenuItemClickListener(listener);
                menu.add(0, 3, 0, "Copy link text").setOnMenuItemClickListener(listener);
                menu.add(0, 4, 0, "Send link").setOnMenuItemClickListener(listener);
                menu.add(0, 5, 0, "Save link").setOnMenuItemClickListener(listener);

                break;
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first entry of RecognizerIntent.EXTRA_RESULTS is used, and only when the
        // request code matches and the result is OK. It is passed to go like typed input.
        if(requestCode == 1337 && resultCode == Activity.RESULT_OK) {
            final List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            go(matches.get(0));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        }
    }

    class BrowserWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(callbacks != null) {
                callbacks.onPageStarted(BrowserFragment.this, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(callbacks != null) {
                callbacks.onPageFinished(BrowserFragment.this, url);
            }
        }

        /**
         * Returning true after loading the URL here keeps every followed link inside this WebView
         * instead of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }

    class BrowserWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(callbacks != null) {
                callbacks.onProgressChanged(BrowserFragment.this, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if(callbacks != null) {
                callbacks.onTitleChanged(BrowserFragment.this, title);
            }
        }
    }

    public void go(final String to) {

        String urlText = to;

        final StringBuilder pattern = new StringBuilder();
        pattern.append("(?i)^((https?|ftp)://)?");
        pattern.append("([a-z0-9+!*(),;?&=\\$_.-]+(\\:[a-z0-9+!*(),;?&=\\$_.-]+)?@)?"); // login
        pattern.append("([a-z0-9-.]*)\\.([a-z]{2,})"); // host or ip address
        pattern.append("(:[0-9]{2,5})?"); // port
        pattern.append("(/([a-z0-9+\\$_%~!&'()*,;=:@-]\\.?)+)*/?"); // path
        pattern.append("(\\?[a-z+&\\$_.-][a-z0-9;:@&%=+\\/\\$_.-]*)?"); // query string
        pattern.append("(#[a-z_.-][a-z0-9+\\$_.-]*)?$"); // anchor

        if(urlText.matches(pattern.toString())) {
            if(!urlText.matches("(?i)^((https?|ftp)://).*")){
                urlText = "http://" + urlText;
            }
            web.loadUrl(urlText);
            web.requestFocus();
        }
        else {
            try {
                // URLEncoder percent-encodes reserved characters and turns spaces into '+'. UTF-8
                // is always supported, so the catch is not expected to run.
                urlText = "https://www.google.com/search?q=" + URLEncoder.encode(urlText, "UTF-8");
                web.loadUrl(urlText);
            }
            catch (UnsupportedEncodingException e) {}
            web.requestFocus();
        }
    }

    public void refresh() {
        // Like go, it needs onCreateView to have created web.
        web.reload();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            default:break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id and URL are written only when a page URL exists. Otherwise the bundle lacks "id",
        // and onCreateView's getInt falls back to -1.
        if(web != null) {
            final String url = web.getUrl();
            if(url != null) {
                outState.putInt("id", mId);
                outState.putString("url", url);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Not a Fragment callback, so the hosting activity has to call it. It returns true when the
     * press was used to go back in page history, and false when the activity should handle it.
     */
    public boolean onBackPressed() {
        if(web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Falls back to the default Object string while no WebView exists.
        return (web != null ? web.getTitle() : super.toString());
    }
}
