/*
 * Registers the device for push messages and reports the registration id to a backend once per app
 * version. register first checks Google Play services, showing the recovery dialog when the
 * problem is user-recoverable. It then reads the cached id from default shared preferences, and
 * only when none is valid does it keep the sender id, URL and user agent in fields and start a
 * background task. That task obtains an id from GoogleCloudMessaging, posts it with
 * sendRegistrationIdToBackend, and caches the id with the current version code only if the post
 * succeeded. A failed post therefore leaves nothing cached, and the next register call tries
 * again.
 */
package jp.ne.obbelor.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GcmHelper {
	/**
	 * Request code passed to the Play services error dialog so the activity can recognise the
	 * dialog's result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * The id and the version code it was obtained under are stored together and checked together
	 * in getRegistrationId.
	 */
	private static final String PREFS_KEY_GCM_REG_ID = "jp.ne.obbelor.gcm_reg_id";
	private static final String PREFS_KEY_GCM_REG_VER = "jp.ne.obbelor.gcm_reg_ver";

	private Activity _activity;
	private String _senderId;
	private String _postUrl;
	private String _userAgent;

	public GcmHelper(Activity activity) {
		_activity = activity;
	}

	public void register(String senderId, String postUrl, String userAgent) {
		boolean playServicesAvailable = checkPlayServices();
		if (playServicesAvailable) {
			String regId = getRegistrationId();
			if (TextUtils.isEmpty(regId)) {
				// The background task reads these fields, so they must be set before
				// registerInBackground runs.
				_senderId = senderId;
				_postUrl = postUrl;
				_userAgent = userAgent;
				registerInBackground();
			}
		}
	}

	/**
	 * Returns 0 when the package lookup throws NameNotFoundException.
	 */
	private int getCurrentVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Do Nothing
		}
		return versionCode;
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST);
				if (null != dialog) {
					dialog.show();
				}
			}
			return false;
		}
	}

	private String getRegistrationId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		String regId = prefs.getString(PREFS_KEY_GCM_REG_ID, "");
		if (TextUtils.isEmpty(regId)) {
			regId = "";
		} else {
			// A missing version reads as Integer.MIN_VALUE + 1, which does not match an ordinary
			// version code such as 5, so the id is discarded. After an update to version 6, an id
			// stored under version 5 is discarded the same way and registration runs again.
			int regVer = prefs.getInt(PREFS_KEY_GCM_REG_VER, Integer.MIN_VALUE + 1);
			if (regVer != getCurrentVersionCode()) {
				regId = "";
			}
		}
		return regId;
	}

	private void registerInBackground() {
		(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// An IOException from register or from the post skips the cache write entirely.
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_activity);
					String regId = gcm.register(_senderId);
					boolean isSent = sendRegistrationIdToBackend(regId);
					if (isSent) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(PREFS_KEY_GCM_REG_ID, regId);
						editor.putInt(PREFS_KEY_GCM_REG_VER, getCurrentVersionCode());
						editor.commit();
					}
				} catch (IOException e) {
					// Do Nothing
				}
				return null;
			}
		}).execute();
	}

	/**
	 * Returns true only for HTTP 200 with a body beginning "OK", such as "OK\n"; an encoding
	 * failure, a protocol error or an I/O error each yield false.
	 */
	private boolean sendRegistrationIdToBackend(String regId) {
		List<NameValuePair> postParam = new ArrayList<NameValuePair>();
		postParam.add(new BasicNameValuePair("reg_id", regId));

		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(postParam);
		} catch (UnsupportedEncodingException e) {
			// Do Nothing
		}

		boolean isSuccess;
		if (null == entity) {
			isSuccess = false;
		} else {
			ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
				@Override
				public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					String resBody = EntityUtils.toString(response.getEntity(), "UTF-8");
					return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && resBody.startsWith("OK");
				}
			};

			HttpPost request = new HttpPost(_postUrl);
			request.addHeader("User-Agent", _userAgent);
			request.setEntity(entity);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				isSuccess = httpClient.execute(request, responseHandler);
			} catch (ClientProtocolException e) {
				isSuccess = false;
			} catch (IOException e) {
				isSuccess = false;
			}
			// Reached after either outcome of execute, because both exceptions are caught above.
			httpClient.getConnectionManager().shutdown();
		}
		return isSuccess;
	}

}
