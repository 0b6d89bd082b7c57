package com.solvira.remoteapi;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class PmqRemoteApiHelper {

	private static final String TAG = "PmqRemoteHelper";

	// Server request parameters.
	private static final String SERVER_ENDPOINT_URL = "https://apps.vendor.example/robot";
	private static final String KEY_REQ_TYPE = "reqType";
	private static final String KEY_UD_ID = "udID";
	private static final String KEY_APP_ID = "appID";
	private static final String KEY_OS_VERSION = "osVersion";

	private static final String CMD_VERIFY = "verify";
	private static final String KEY_SERIAL = "serial";
	private static final String KEY_EMAIL = "eMail";
	private static final String KEY_NEWSLETTER = "newsletter";

	private static final String CMD_UPDATE = "update";
	private static final String KEY_APP_VERSION = "appVersion";

	private static final String CMD_PROMO = "promo";
	private static final String KEY_PROMO_SEQ = "seqid";

	// Server response keys.
	private static final String KEY_RESULT = "Result";
	private static final String KEY_MESSAGE = "Message";
	private static final String KEY_DISPLAY = "Display";
	private static final String KEY_URL = "url";

	// Internal keys and settings.
	private static final String PREFS_NAME_PMQ_API = "pmq_api";
	private static final String SERIAL_KEY = "serial";
	private static final String UPDATE_KEY = "update";
	private static final String PROMO_KEY = "promo";
	
	/**
	 * Both periods are int arithmetic before widening to long. One week is 604,800,000 ms and fits
	 * in an int, but 30 days (2,592,000,000) would overflow unless written with a long literal.
	 */
	private static final long TIME_PERIOD_UPDATE = 1000 * 60 * 60 * 24 * 7; // One week
	private static final long TIME_PERIOD_PROMO = 1000 * 60 * 60 * 24; // One day

	// Client state variables.
	private final String mUdID;
	private final String mAppID;
	private final String mOSVersion;
	private final int mIconResId;
	private final Context mContext;
	private final SharedPreferences mPreferences;
	private final PmqRemoteApiListener mApiListener;

	// License dialog UI references
	private AlertDialog mLicenseDialog;
	private EditText mLicenseField;
	private Button mActivateButton;
	private EditText mEmailField;
	private CheckBox mNewsletterCheckbox;
	
	public PmqRemoteApiHelper(final Context activityContext,
	                          final String appID,
	                          final int appIconResId) {
		this(activityContext, appID, appIconResId, null);
	}

	public PmqRemoteApiHelper(final Context activityContext,
                              final String appID,
                              final int appIconResId,
                              final PmqRemoteApiListener apiListener) {
        // Dialogs and activity starts below use this context, so it has to be able to host
        // windows.
        mContext = activityContext;
		mAppID = appID;
		mIconResId = appIconResId;
		mApiListener = apiListener;

		mOSVersion = Build.VERSION.RELEASE;
		mUdID = obtainDeviceUniqueId();
		mPreferences = mContext.getSharedPreferences(PREFS_NAME_PMQ_API, Context.MODE_PRIVATE);
	}

	/**
	 * Shows the license code unlocking dialog which allows to enter a valid
     * license code for full application activation.
	 */
	public void showLicenseDialog() {
		if (!isNetworkConnected()) {
			Log.w(TAG, "Attempt to open locked lesson but no internet connection... no dialog will be opened.");
			displayToast(R.string.pmq_api_no_internet_connection);
		} else {
			LayoutInflater factory = LayoutInflater.from(mContext);
    		View innerView = factory.inflate(R.layout.license_dialog, null, false);
    		mLicenseField = (EditText)innerView.findViewById(R.id.tf_license);
    		mEmailField = (EditText)innerView.findViewById(R.id.tf_email);    		
    		mNewsletterCheckbox = (CheckBox)innerView.findViewById(R.id.chbx_newsletter);
    		
    		// Both buttons get a null listener here. The positive button's real handler is
    		// attached in onShow, because a builder listener would dismiss the dialog on every
    		// click.
    		mLicenseDialog = new AlertDialog.Builder(mContext)
	    		.setIcon(mIconResId)
			    .setTitle(R.string.pmq_api_license_dialog_title)
			    .setNegativeButton(R.string.pmq_api_dialog_button_cancel, null)
			    .setPositiveButton(R.string.pmq_api_license_dialog_button_unlock, null)
			    .setView(innerView)
			    .create();

	    	// Set click listener for the button - doing it this way to prevent
            // click events dismissing the dialog.
	    	mLicenseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	    		@Override
	    		public void onShow(DialogInterface dialog) {
	    			// getButton returns the button only once the dialog is shown, which is why
	    			// this lookup runs inside onShow.
	    			mActivateButton = mLicenseDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    			mActivateButton.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View view) {
	    					// Grab values from the UI
	    					String licenseCode = mLicenseField.getText().toString();
	    					String email = mEmailField.getText().toString();
	    					boolean newsletter = mNewsletterCheckbox.isChecked();

	    					// Codes shorter than four characters are rejected locally and never
	    					// reach the server.
	    					if (licenseCode.length() < 4) {
	    						Log.w(TAG, "Very short (<4 chars) license code entered), not going to use remote API at all.");
	    						displayToast(R.string.pmq_api_license_dialog_error_short_license);
	    					} else {
	    						// Controls stay disabled until the response arrives. Only the
	    						// failure branch re-enables them; success dismisses the dialog.
	    						disableDialogControls();
	    						startLicenseVerificationFlow(licenseCode, email, newsletter);
	    					}
	    				}
	    			});
	    		}
	    	});

	    	// Show the dialog.
	    	mLicenseDialog.show();
		}
	}
	
	private void startLicenseVerificationFlow(String licenseCode, String email, boolean newsletter) {
		ContentValues reqParams = createRequestParams(CMD_VERIFY);
		reqParams.put(KEY_SERIAL, licenseCode);
		reqParams.put(KEY_EMAIL, email);
		reqParams.put(KEY_NEWSLETTER, newsletter ? "1" : "0");

		PmqResponseListener listener = new PmqResponseListener() {
			public void handleServerResponse(Properties response) {
				String message = (String)response.get(KEY_MESSAGE);
				// On success the server's message is always shown, even if empty. On failure it is
				// shown only when non-empty, otherwise the default error text is used.
				if ("1".equals(response.get(KEY_RESULT))
						|| message != null && !"".equals(message)) {
					// Server returned error with error message or success, use
                    // that.
					message = (String)response.get(KEY_MESSAGE);
				} else {
					// Server returned error with no error message, use default.
					message = mContext.getString(R.string.pmq_api_internal_error);
				}

				displayToast(message);

				if ("1".equals(response.get(KEY_RESULT))) {
                    // License code is valid, unlock the full game, dismiss the
                    // dialog...
                    Log.i(TAG, "License code is valid, can unlock the game");
                    // With no listener, a valid code is neither saved nor reported, and the dialog
                    // is only dismissed.
                    if (mApiListener != null) {
                        saveLicenseCode(licenseCode);
                        mApiListener.onLicenseValidationSuccess();
                    }
					mLicenseDialog.dismiss();
				} else {
                    // License code is not valid or other error occurred, don't
                    // do anything, let the user correct the input.
					Log.e(TAG, "License code validation problem.");
                    if (mApiListener != null) {
                        mApiListener.onLicenseValidationError();
                    }
					enableDialogControls();
				}
			}
		};

		// Send asynchronous Remote API request for server-side license code
        // verification.
		RemoteAPICallTask task = new RemoteAPICallTask(listener);
		task.execute(reqParams);
	}

	/**
	 * Checks for application updates.
	 */
	public boolean checkForUpdates() {
		boolean startedOnlineTask = false;

		// Returns false without any request when a check succeeded within the last week, when
		// there is no network, or when package info cannot be read.
		if (recentlyChecked(UPDATE_KEY, TIME_PERIOD_UPDATE)) {
			Log.d(TAG, "Updates have been checked recently, no remote API will be called.");
		} else if (!isNetworkConnected()) {
			Log.i(TAG, "No internet connection... not going to check for updates.");
		} else {
			PackageInfo packageInfo;
			try {
				packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				return startedOnlineTask;
			}
			
			startedOnlineTask = true;
			ContentValues reqParams = createRequestParams(CMD_UPDATE);
			// The server compares against the integer versionCode, not the version name.
			reqParams.put(KEY_APP_VERSION, String.valueOf(packageInfo.versionCode));
			
			PmqResponseListener listener = new PmqResponseListener() {
				public void handleServerResponse(Properties response) {
					// Regardless if there was an application update of not,
					// record the fact that we just checked for updates to make
					// sure next update checks won't happen.
					saveCheckTimestamp(UPDATE_KEY);

					if (!"1".equals(response.get(KEY_RESULT))) {
						Log.e(TAG, "Response for API \"" + CMD_UPDATE + "\" has error!");
					} else {
						String url = (String)response.get(KEY_URL);									
						// A successful result without a url means no update is available.
						if (url != null) {
							Log.i(TAG, "Application update is available");
							String htmlContent = (String)response.get(KEY_DISPLAY);
							showUpdateDialog(htmlContent, url);
						}
					}
				}
			};
			
			// Send asynchronous Remote API request for application updates.
			RemoteAPICallTask task = new RemoteAPICallTask(listener);
			task.execute(reqParams);
		}
		
		return startedOnlineTask;
	}
	
	/**
	 * Displays a modal dialog prompting the user to update the application, 
	 * it optionally displays a HTML formatted information message, and a button 
	 * to open a provided URL in browser.
	 * @param htmlContent Optional content to display inside the dialog.
	 * @param url URL to be opened when the 'Update app' button is pressed.
	 */
	public void showUpdateDialog(String htmlContent, final String url) {
    	AlertDialog dialog = new AlertDialog.Builder(mContext)
    		.setIcon(mIconResId)
    		.setTitle(R.string.pmq_api_update_dialog_title)
		    .setNegativeButton(R.string.pmq_api_dialog_button_cancel, null)
		    .setPositiveButton(R.string.pmq_api_update_dialog_button_update, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "User clicked the \"Update APP\" button, opening the update URL in browser...");
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							mContext.startActivity(i);
						}
					})
		    .create();

    	// Without HTML content the dialog shows only its title and buttons.
    	if (htmlContent != null && !"".equals(htmlContent)) {
    		WebView webView = new WebView(mContext);
    		webView.setWebViewClient(new ExternalLinksWebViewClient());
    		webView.loadData(htmlContent, "text/html; charset=UTF-8", null);
    		dialog.setView(webView);
    	}

    	dialog.show();
    }

	/**
	 * Checks for promotional messages.
	 */
	public boolean checkForPromoMessage() {
		boolean startedOnlineTask = false;
		
		if (recentlyChecked(PROMO_KEY, TIME_PERIOD_PROMO)) {
			Log.d(TAG, "Promo messages have been checked recently, no remote API will be called.");
		} else if (!isNetworkConnected()) {
			Log.i(TAG, "No internet connection... not going to check for promo messages.");
		} else {
			startedOnlineTask = true;
			ContentValues reqParams = createRequestParams(CMD_PROMO);
			// Sends "n/a" when no license code has been saved.
			reqParams.put(KEY_SERIAL, getLicenseCode());
			
			PmqResponseListener listener = new PmqResponseListener() {
				public void handleServerResponse(Properties response) {
					// Regardless if there was a new promotional message, record 
					// the fact that we just checked for messages to make sure 
					// next check won't be triggered.
					saveCheckTimestamp(PROMO_KEY);
					
					if (!"1".equals(response.get(KEY_RESULT))) {
						Log.e(TAG, "Response for API \"" + CMD_PROMO + "\" has error!");
					} else {
						// Defaults to -1, so a first promo with sequence 0 is still shown.
						long lastShownPromo = mPreferences.getLong("promo_seq", -1);
						String htmlContent = (String)response.get(KEY_DISPLAY);
						long seq = 0;
						try {
							// A missing or non-numeric seqid leaves seq at 0. Such a promo is then
							// shown only if nothing has been shown yet.
							seq = Long.valueOf((String)response.get(KEY_PROMO_SEQ));
						} catch (java.lang.NumberFormatException ex) {
						}
						if (seq > lastShownPromo
								&& htmlContent != null && !"".equals(htmlContent)) {
							Log.i(TAG, "New promo message is available, going to display it.");
							// The sequence is stored before the dialog opens, so each promo is
							// offered only once, even if the dialog is never read.
							mPreferences.edit().putLong("promo_seq", seq).commit();
							showPromoDialog(htmlContent);
						}
					}
				}
			};
			
			// Send asynchronous Remote API request for promotional messages.
			RemoteAPICallTask task = new RemoteAPICallTask(listener);
			task.execute(reqParams);
		}
		
		return startedOnlineTask;
	}
	
	/**
	 * Displays a modal promo dialog with a HTML formatted information message
	 * and a button to close the dialog.
	 * @param htmlContent required content to display inside the dialog.
	 */
	public void showPromoDialog(String htmlContent) {
		WebView webView = new WebView(mContext);
		webView.setWebViewClient(new ExternalLinksWebViewClient());
		webView.loadData(htmlContent, "text/html; charset=UTF-8", null);

    	AlertDialog dialog = new AlertDialog.Builder(mContext)
    		.setIcon(mIconResId)
    		.setView(webView)
    		.setTitle(R.string.pmq_api_promo_dialog_title)
		    .setNeutralButton(R.string.pmq_api_dialog_button_close, null)
		    .create();

    	dialog.show();
	}
	
	/**
	 * This class is used to open in-Dialog link in external browser. 
	 */
	private class ExternalLinksWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	mContext.startActivity(i);
            // Returning true stops the WebView from loading the link inside the dialog. Every link
            // opens externally instead.
            return true;
        }
    }	

	/**
	 * Call back interface for Remote API requests.
	 */
	interface PmqResponseListener {		
		void handleServerResponse(Properties response);
	}

	/**
	 * Asynchronous task which sends HTTP request to remote server with given
     * paramaters. Registered PmqResponseListener will be informed about the
	 * response.
	 */
	class RemoteAPICallTask extends AsyncTask<ContentValues, Void, Properties> {
		
		private final PmqResponseListener mResponseListener;
	
		public RemoteAPICallTask(PmqResponseListener listener) {
			mResponseListener = listener;
		}
		
		@Override
		protected Properties doInBackground(ContentValues... params) {
			Properties responseData = new Properties();
			
			InputStream is = null;
			try {
				StringBuffer chaine = new StringBuffer("");

				// The URL for making the POST request:
				URL url = new URL(SERVER_ENDPOINT_URL);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection(); 

				// Set request parameters.
				if (params[0] != null) {
					// Parameters travel as HTTP request headers, one per key. The serial value is
					// masked in the log.
					for (Iterator<Map.Entry<String, Object>> itr = params[0].valueSet().iterator(); itr.hasNext();) {
						Map.Entry<String, Object> entry = itr.next();
						String key = entry.getKey().toString();
						Object value = entry.getValue();
						Log.d(TAG, "Key:" + key + ", values:"
								+ (KEY_SERIAL.equals(key) ? "***" : (value == null ? null : value.toString())));
						connection.setRequestProperty(key, value == null ? null : value.toString());
					}
				}

				// Use POST, default is GET!
				connection.setRequestMethod("POST");
				connection.setDoInput(true);

				connection.connect();

				is = connection.getInputStream();

				// Read Server Response
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));

				String line = "";
				while ((line = rd.readLine()) != null) {
					// Read HTTP response
					chaine.append(line);
				}
				rd.close();
				connection.disconnect();

				Log.d(TAG, "Output: " + chaine);
				
				// The stream is consumed by now, parse the text read from it.
				responseData = parseXMLresponse(new ByteArrayInputStream(chaine.toString().getBytes("UTF-8")));
			} catch (IOException e) {
				Log.e(TAG, "I/O error: ", e);
				// -2 marks a local I/O failure and -3 a parse or other failure. Listeners treat
				// any value other than "1" as an error.
				responseData.put(KEY_RESULT, "-2");
			} catch (Exception e) {
				Log.e(TAG, "XML error: ", e);
				responseData.put(KEY_RESULT, "-3");
			}
			
			String result = (String)responseData.get(KEY_RESULT);
			if ("1".equals(result)) {
				Log.i(TAG, "Remote server responded with '1' (Success)");
			} else if ("0".equals(result)) {
				Log.i(TAG, "Remote server responded with '0' (Failure)");
				if (responseData.get(KEY_DISPLAY) != null) {
					Log.i(TAG, "Error message: " + responseData.get(KEY_DISPLAY));
				}
			}
			
			return responseData;
		}
		
		@Override
		protected void onPostExecute(Properties result) {
			// Notify registered listener about the response.
			mResponseListener.handleServerResponse(result);
		}
	}
	
	private void enableDialogControls() {
		// The button is set only after the license dialog has been shown. A null button means
		// there are no controls to re-enable.
		if (mActivateButton != null) {
			mActivateButton.setEnabled(true);
			mLicenseField.setEnabled(true);
			mEmailField.setEnabled(true);
			mNewsletterCheckbox.setEnabled(true);
		}
	}
	
	private void disableDialogControls() {
		// Called only from the positive button's click handler, after onShow has set all these
		// fields.
		mActivateButton.setEnabled(false);
		mLicenseField.setEnabled(false);
		mEmailField.setEnabled(false);
		mNewsletterCheckbox.setEnabled(false);
	}
	
	private ContentValues createRequestParams(final String reqType) {
		ContentValues nameValuePairs = new ContentValues();
		nameValuePairs.put(KEY_REQ_TYPE, reqType);
		nameValuePairs.put(KEY_UD_ID, mUdID);
		nameValuePairs.put(KEY_APP_ID, mAppID);
		nameValuePairs.put(KEY_OS_VERSION, mOSVersion);
		
		Log.i(TAG, "Preparing Remote API request, type=" + reqType);

		return nameValuePairs;
	}

	private Properties parseXMLresponse(InputStream xml) 
			throws ParserConfigurationException, SAXException, IOException {
		// Construct some builders.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports it.
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		// Parsers lacking the DOCTYPE feature still get here with entity expansion turned off.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom = builder.parse(xml);
		
		Properties response = new Properties();

		Element root = dom.getDocumentElement();
		// Get all elements contained in the root node.
		NodeList items = root.getChildNodes();
		// Only direct child elements of the root are read. Nested markup collapses into its text
		// content, and a repeated tag name keeps only its last value.
		for (int i = 0; i < items.getLength(); i++) {
			Node n = items.item(i);
			if (n instanceof Element) {
				Element e = (Element)n;
				response.put(e.getTagName(), e.getTextContent());
			}
		}

		return response;
	}

	public boolean isNetworkConnected() {
	    ConnectivityManager cm = 
	        (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // Check if there's any active network, can't make any assumptions about its type.
	    return ni != null;
	}
	
	private String obtainDeviceUniqueId() {
	  final String androidId = 
          Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

	  return androidId;
	}	
	
	private boolean recentlyChecked(final String key, final long timePeriod) {
		final long now = System.currentTimeMillis();
		final long lastChecked = mPreferences.getLong(key + "_ts", 0);
		
		// Strictly within the period. With a one-day period, a check saved at time T counts as
		// recent until T + 86,400,000 ms. A missing timestamp (0) never counts as recent.
		return lastChecked > now - timePeriod;
	}
	
	/**
	 * The stored key is the given key plus "_ts", which recentlyChecked reads back.
	 */
	protected void saveCheckTimestamp(final String key) {
		final long now = System.currentTimeMillis();
		mPreferences.edit().putLong(key + "_ts", now).commit();
	}
	
	protected String getLicenseCode() {
		return mPreferences.getString(SERIAL_KEY, "n/a");
	}
	
	protected void saveLicenseCode(final String licenseCode) {
		mPreferences.edit().putString(SERIAL_KEY, licenseCode).commit();
	}

    /** Utility method for displaying pop-up info messages. */
    private void displayToast(final int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
    }
    /** Utility method for displaying pop-up info messages. */
    private void displayToast(final String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }	    
}
