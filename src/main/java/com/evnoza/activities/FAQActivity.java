/*
 * Shows the app's frequently asked questions in a WebView. onCreate wires up the page, the back
 * button and the theme, then calls getInfo, which asks ApiIntentService for the FAQs and passes a
 * ResultReceiver as the callback. When that receiver gets result code 1, it turns the JSON reply
 * into HTML and stores it in the shared content field. updateView then loads that field into the
 * WebView on the UI thread, so the error text is shown whenever nothing was built.
 */
package com.evnoza.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnoza.R;
import com.evnoza.services.ApiIntentService;
import com.evnoza.utilities.AppTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends Activity {
	WebView mContent;
	Context mContext; 
	View mDoneBtn;
	/**
	 * Replaced only when at least one title, question or answer was appended. A JSON error
	 * part-way through leaves this text unchanged, because the assignment comes after the loops.
	 */
	String content = "Error - Could not retrieve FAQs at this time.";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        mContent = (WebView) findViewById(R.id.faqsContent);
        mContent.setWebViewClient(new FAQsWebViewClient());
        
        mDoneBtn = findViewById(R.id.faqs_back);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        View rootView = mContent.getRootView();
        // Runs after the views are found, so the theme reaches the whole view tree from the root.
        AppTheme.apply(rootView);	
        
        getInfo();
	}
	
	public void getInfo() {
		Intent intent = new Intent(this, ApiIntentService.class);
		intent.setAction("ACTION_GET_FAQS");
		intent.putExtra("packageName", getPackageName());
		intent.putExtra(
				"callback",
				new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						// Any other result code leaves the WebView untouched, so not even the
						// error text appears.
						if (1 == resultCode) {
							try {
								if (null != resultData) {
									StringBuilder faqsBuilder = new StringBuilder(); 
									// Throws JSONException when the "response" string is not valid
									// JSON, which jumps straight to the catch.
									JSONObject json = new JSONObject(resultData.getString("response"));
									String faqsHeader = "<html><body><h1>Frequently Asked Questions (FAQ)</h1>";
									if (json.has("faqs")) {
										JSONObject jObj = json.getJSONObject("faqs");
										if(jObj.has("sections")){
											JSONArray sections = jObj.getJSONArray("sections");
											int j = sections.length();
											// Each section adds an h2 title, then one bold
											// paragraph per question and one paragraph per answer.
											// Keys that are missing are skipped, not treated as
											// errors.
											for (int i = 0; i < j; i++){
												JSONObject section = sections.getJSONObject(i);
												if (section.has("title")){
													faqsBuilder.append("<h2>").append(section.getString("title")).append("</h2>");
												}
												if (section.has("qa")){
													JSONArray qas = section.getJSONArray("qa");
													int l = qas.length();
													for (int k = 0; k < l; k++){
														JSONObject question = qas.getJSONObject(k);
														if (question.has("question")){
															faqsBuilder.append("<p><strong>").append(question.getString("question")).append("</strong></p>");	
														}
														if (question.has("answer")){
															faqsBuilder.append("<p>").append(question.getString("answer")).append("</p>");	
														}													
													}
												}
											}
										}
									}
									// For example, a reply of {"faqs":{"sections":[]}} appends
									// nothing, so content keeps the error message.
									if (faqsBuilder.length() > 0){
										content = faqsHeader + faqsBuilder.toString() + "</html></body>";
									}
								
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reached with null resultData or a reply that is not JSON too, so the
							// error text is shown.
							updateView();
						}
					}
				});
		startService(intent);
	}
	
	public void updateView() {
		Runnable mRunnable = new Runnable(){
			public void run() {
				// Reads content at run time, so whatever the callback last assigned is what gets
				// shown.
				mContent.loadData(content, "text/html", null);
			}
		};
		runOnUiThread(mRunnable);
	}
	
	/**
	 * Returning false from shouldOverrideUrlLoading lets links open inside this WebView instead of
	 * being handed to another app.
	 */
	private class FAQsWebViewClient extends WebViewClient {
        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
    		super.onPageStarted(view, url, favicon);
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
			
		}
		
        @Override
		public void onPageFinished(WebView view, String url){
    		super.onPageFinished(view, url); 
        }

    };
    
	@Override
	public void onResume(){
		super.onResume();
	}
}
