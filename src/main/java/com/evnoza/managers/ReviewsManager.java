package com.evnoza.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evnoza.R;
import com.evnoza.utilities.StreamUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main class to manage the flow of Reviews Nag dialog
 *
 */
public class ReviewsManager {
	/**
	 * Outcome of the last prompt, as returned by getLastResult and passed to the callback.
	 */
	public static enum RESULT {
		NONE,
		NOT_DISPLAYED,	//Reviews dialog not displayed	
		DISPLAYING,		//Click nothing yet
		USER_AGREED,	//User agreed to leave review
		USER_DECLINED,	//User clicked "Not Now"
		USER_CLICKED_NEVER	//User clicked "No. Never"
	};

	public static interface Callback {
		public void onDialogClosed(RESULT result);
	}
	
	/**
	 * Weak so a pending config download does not hold on to a closed activity. Methods that need
	 * the activity skip their work once it has been cleared.
	 */
	protected WeakReference<Activity> mActivity;
	/**
	 * 0 selects the stock AlertDialog. Any other value is a layout that must contain message,
	 * yesButton, noButton and neverButton views.
	 */
	protected int dialogResID = 0;
	protected Callback mCallback;
	protected RESULT mLastResult = RESULT.NONE;

	protected static final String CONFIG_URL = "http://api.vendor.example/ratings.php?func=getconfig&context=";
	/**
	 * These defaults are kept when the config array does not have exactly six entries.
	 */
	protected int mFrequency = 18;
	protected int mFirstAppearance = 6;
	protected String mMessageText = "Will you please give a quick rating and review of this app in the Play store?",
			mYesText = "Yes", mNotNowText = "Not Now", mNeverText = "No. Never";
	protected boolean canceled = false;

	/**
	 * onYes and onNever write through this field, so it must first be loaded by checkReview or one
	 * of the accessor methods.
	 */
	protected SharedPreferences pref;
	protected static final String 
		COUNTER_PREF_KEY = "reviews_nag_counter";
	protected static final String
		REVIEW_SENT_PREF_KEY = "review_sent";
	protected static final String
		USER_CLICKED_NEVER_PREF_KEY = "never_clicked";

	/**
	 * Constructor with a custom dialog layout resource, without a callback
	 *
	 * @param activity
	 */
	public ReviewsManager(Activity activity, int resID) {
		mActivity = new WeakReference<>(activity);
		dialogResID = resID;
	}
	
	/**
	 * Constructor when we want to handle event when user clicking any button on the
	 * Review dialog
	 * 
	 * @param activity
	 */
	public ReviewsManager(Activity activity, Callback callback, int resID) {
		mActivity = new WeakReference<>(activity);
		mCallback = callback;
		dialogResID = resID;
	}

	/**
	 * Constructor when no need to handle any event when user clicking any button on the
	 * Review dialog.
	 *
	 * @param activity
	 */
	public ReviewsManager(Activity activity) {
		this(activity, 0);
	}
	
	/**
	 * Main function to call to check flags and display Reviews nag popup
	 */
	public boolean askForReview() {
		Activity activity = mActivity.get();

		if (activity != null) {
			final String url = CONFIG_URL + activity.getPackageName();
			AsyncTask<String, Void, String> task = new GetConfigTask();
			task.execute(url, null, null);
		}

		return true;
	}

	/**
	 * Downloads the config JSON for this package. It returns null on any exception or a status
	 * other than 200, and then nothing else happens.
	 */
	private class GetConfigTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String downloadData = null;

			try {
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setConnectTimeout(15 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				conn.connect();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					downloadData = StreamUtils.asString(conn.getInputStream());
				}
			} catch(Throwable e) {
			}

			return downloadData;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String downloadResult) {
			if (downloadResult != null) {
				try {
					JSONArray jsonArray = new JSONArray(downloadResult);
					// Expected order is frequency, first appearance, message, yes, not now, never.
					// Other lengths keep the defaults but still run checkReview.
					if (jsonArray.length() == 6) {
						int frequency = jsonArray.getInt(0);
						// A zero frequency would make the modulo in checkReview throw, so
						// non-positive values are ignored.
						if (frequency > 0) {
							mFrequency = frequency;
						}
						mFirstAppearance = jsonArray.getInt(1);
						mMessageText = jsonArray.getString(2);
						mYesText = jsonArray.getString(3);
						mNotNowText = jsonArray.getString(4);
						mNeverText = jsonArray.getString(5);
					}
				} catch (JSONException e) {
					// Malformed JSON skips checkReview, so the launch counter is not advanced this
					// time.
					return;
				}

				// Runs on the UI thread, so the dialog can be shown from here.
				checkReview();
			}
		}
	}
	/**
	 * Function to check if we can display the Reviews dialog
	 */
	public boolean checkReview() {
		boolean displayed = false;

		Activity activity = mActivity.get();

		if (activity != null) {
			//Getting preferences values
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			int counter = pref.getInt(COUNTER_PREF_KEY, 0);
			boolean reviewSent = pref.getBoolean(REVIEW_SENT_PREF_KEY, false),
					userClickNever = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);

			//Increase launch count
			++counter;
			{
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(COUNTER_PREF_KEY, counter);
				editor.commit();
			}

			// Shows at launch mFirstAppearance and every mFrequency launches after that. With the
			// defaults 6 and 18, that is launches 6, 24 and 42.
			if (!userClickNever && !reviewSent && (counter >= mFirstAppearance && (counter-mFirstAppearance) % mFrequency == 0)) {
				showReviewDlg();
				displayed = true;
			} else
				mLastResult = RESULT.NOT_DISPLAYED;
		}

		return displayed;
	}

	/**
	 * Function to actual display Reviews Nag Dialog
	 */
	public void showReviewDlg() {
		Activity activity = mActivity.get();

		// After cancel() nothing is shown, and mLastResult keeps its previous value.
		if (activity != null && !canceled) {
			if (dialogResID == 0) {
				//If no dialog resource for the dialog then show default Alert Dialog
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

				//First parameter is the message of the dialog
				//Second parameter is what happens when the Yes button is pushed
				alertDialogBuilder.setMessage(mMessageText)
						.setPositiveButton(mYesText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){
										onYes();
									}
								})
						.setNeutralButton(mNotNowText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){
										onNo();
									}
								})
						.setNegativeButton(mNeverText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){
										onNever();
									}
								});

				AlertDialog alert = null;

				// BadTokenException is thrown when the activity's window can no longer host a
				// dialog. The prompt is then skipped without an error.
				try {
					//Next create an AlertDialog object
					alert = alertDialogBuilder.create();

					//Display the Alert Dialog
					alert.show();
				} catch(WindowManager.BadTokenException e) {
				}
			} else {
				//Else if a custom dialog resource for Reviews Nag dialog is specified,
				//create it

				//Get a layout inflater
				LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				//Create a new Dialog
				final Dialog dialog = new Dialog(activity);
				//Don't show title text on the dialog
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				//inflate the view
				dialog.setContentView(li.inflate(dialogResID, null));

				//Set the dialog's text
				TextView tv = (TextView)dialog.findViewById(R.id.message);
				tv.setText(mMessageText);

				//Set the dialog's handler function
				Button b = (Button)dialog.findViewById(R.id.yesButton);
				b.setText(mYesText);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A custom Dialog is not dismissed by its buttons on its own, unlike the
						// AlertDialog buttons above.
						dialog.dismiss();
						onYes();
					}
				});
				b = (Button)dialog.findViewById(R.id.noButton);
				b.setText(mNotNowText);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						onNo();
					}
				});
				b = (Button)dialog.findViewById(R.id.neverButton);
				b.setText(mNeverText);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						onNever();
					}
				});

				//Display the dialog
				try {
					dialog.show();
				} catch(WindowManager.BadTokenException e) {
				}
			}

			//Set result for the dialog
			mLastResult = RESULT.DISPLAYING;
		}
	}

	/**
	 * Function to handle when user taps "Yes" button
	 */
	public void onYes() {
		Activity activity = mActivity.get();

		if (activity != null) {
			//We set this flag to indicate user have agreed to leave review
			SharedPreferences.Editor editor = pref.edit();
			// Once this flag is set, checkReview never shows the prompt again.
			editor.putBoolean(REVIEW_SENT_PREF_KEY, true);
			editor.commit();
	
			//Set result
			mLastResult = RESULT.USER_AGREED;
	
			// The callback runs before the Play Store page is opened.
			if (mCallback != null)
				mCallback.onDialogClosed(mLastResult);
			
			//Direct user to the Google Play Store
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
			try {
				activity.startActivity(intent);
			} catch(ActivityNotFoundException e) {
			}
		}
	}

	/**
	 * Not Now stores nothing, so the prompt returns at the next scheduled launch.
	 */
	public void onNo() {
		mLastResult = RESULT.USER_DECLINED;
		
		if (mCallback != null)
			mCallback.onDialogClosed(mLastResult);
	}

	public void onNever() {
		mLastResult = RESULT.USER_CLICKED_NEVER;
		
		//We set this flag to indicate user have clicked "No. Never"
		SharedPreferences.Editor editor = pref.edit();
		// Once this flag is set, checkReview never shows the prompt again.
		editor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, true);
		editor.commit();

		if (mCallback != null)
			mCallback.onDialogClosed(mLastResult);
	}

	/**
	 * Function to get the current value of the app launches counter
	 */
	public int getCounterValue() {
		Activity activity = mActivity.get();

		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			return pref.getInt(COUNTER_PREF_KEY, 0);
		} else
			return 0;
	}

	/**
	 * Function to get the current value of the flag signaling review sent flag
	 */
	public boolean getReviewSentFlagValue() {
		Activity activity = mActivity.get();
		
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			return pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
		} else
			return false;
	}
	
	/**
	 * Function to get the current value of user-clicking-never flag
	 */
	public boolean getNeverClickedFlagValue() {
		Activity activity = mActivity.get();
		
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			return pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);
		} else
			return false;
	}

	/**
	 * Function to reset the app launches counter
	 */
	public void resetCounter() {
		// The schedule restarts, so the next prompt falls at launch mFirstAppearance again.
		Activity activity = mActivity.get();

		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(COUNTER_PREF_KEY, 0);
			editor.commit();
		}
	}

	/**
	 * Function to set the review sent flag
	 */
	public void setReviewSentFlag(boolean on) {
		Activity activity = mActivity.get();

		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(REVIEW_SENT_PREF_KEY, on);
			editor.commit();
		}
	}
	
	/**
	 * Function to set the user-clicked-never flag
	 */
	public void setNeverClickedFlag(boolean on) {
		Activity activity = mActivity.get();

		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, on);
			editor.commit();
		}
	}

	/**
	 * Function to get the last result
	 */
	public RESULT getLastResult() {
		return mLastResult;
	}
	
	/**
	 * Function to cancel Reviews Nag dialog from showing up
	 * This is to prevent dialog showing up in between Activities transitions
	 * where we do not know which Activity we can attach to.
	 * Call this function on Activity onPause()
	 */
	public void cancel() {
		// Never reset, so this instance will not show a dialog again.
		canceled = true;
	}

	/**
	 * Function to directly ask for a review
	 *
	 * @param activity
	 */
	public static void askForReview(Activity activity) {
		// Gated by a resource flag. Uses the stock AlertDialog and no callback.
		if (activity.getResources().getBoolean(R.bool.use_review_manager)) {
			ReviewsManager reviewsManager = new ReviewsManager(activity);
			reviewsManager.askForReview();
		}
	}
}
