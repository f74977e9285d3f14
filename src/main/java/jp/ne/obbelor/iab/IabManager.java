/*
 * Singleton wrapping the Play Store in-app billing service (API version 3, "inapp" items) and a
 * set of backend endpoints. Callers call initialize and setUrls, and onResume then binds the
 * service. Once billing is supported, the manager marks setup done and, on a new thread, posts
 * each readable owned purchase to the confirmation URL, consuming those the backend answers "YES"
 * to. Purchases start from launchPurchaseFlow. Developer payloads are created and deleted through
 * backend POSTs that carry the session pair captured by setSessionId. onDestroy unbinds and marks
 * the instance disposed until initialize is called again.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class IabManager {

	public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";

	/**
	 * Picked once when the class loads, in the range 1 to 9999, since nextInt(9999) yields 0 to
	 * 9998; launchPurchaseFlow's result returns under this code.
	 */
	public static final int REQUEST_CODE = (new Random()).nextInt(9999) + 1;

	public static final int RESPONSE_RESULT_OK = 0;
	/**
	 * Local value returned when a bundle has no usable response code.
	 */
	public static final int RESPONSE_RESULT_BAD = -1;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;


	/**
	 * Created eagerly; all state below is shared by every caller of commonInstance.
	 */
	private static IabManager _instance = new IabManager();

	private Context _context;
	private String _userAgent;

	private boolean _disposed;
	private boolean _setupDone;

	private String _confUrl;
	/**
	 * Holds a single "P=value" pair taken from a URL, or is empty when none has been seen since
	 * initialize.
	 */
	private String _sessionId;
	private String _createUrl;
	private String _deleteUrl;

	private ServiceConnection _serviceConn;
	private IInAppBillingService _service;


	public static IabManager commonInstance() {
		return _instance;
	}

	private IabManager() { }

	public boolean isDisposed() {
		return _disposed;
	}

	public boolean isSetupDone() {
		return _setupDone;
	}

	public void initialize(Context context, String userAgent) {
		_context = context;
		_userAgent = userAgent;
		_disposed = false;
		_sessionId = "";
	}

	public void setUrls(String confUrl, String createUrl, String deleteUrl) {
		_confUrl = confUrl;
		_createUrl = createUrl;
		_deleteUrl = deleteUrl;
	}

	/**
	 * Binding starts only while the instance is not disposed and before setup has succeeded.
	 */
	public void onResume() {
		if (!_disposed && !_setupDone) {
			startService();
		}
	}

	public void onDestroy() {
		// Unbinding is skipped when no connection was made; the fields are cleared either way, so
		// _service and _context stay null until initialize and a later binding.
		if (null != _serviceConn && null != _context) {
			_context.unbindService(_serviceConn);
		}
		_serviceConn = null;
		_service = null;
		_context = null;
		_disposed = true;
		_setupDone = false;
	}

	/**
	 * Accepts the code as Integer or Long, narrowing a Long to int; a missing key or any other
	 * type gives RESPONSE_RESULT_BAD.
	 */
	public int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int)((Long) code).longValue();
		}
		return RESPONSE_RESULT_BAD;
	}

	/**
	 * Same rule as getResponseCodeFromBundle, applied to the intent's extras.
	 */
	public int getResponseCodeFromIntent(Intent intent) {
		Object code = intent.getExtras().get("RESPONSE_CODE");
		if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int)((Long) code).longValue();
		}
		return RESPONSE_RESULT_BAD;
	}

	public Bundle getBuyIntent(String productId, String devPayload) {
		Bundle bundle = null;
		try {
			// Returns null when the remote call throws.
			bundle = _service.getBuyIntent(3, _context.getPackageName(), productId, "inapp", devPayload);
		} catch (RemoteException e) {
			// Do Nothing
		}
		return bundle;
	}

	public void consumePurchase(String purchaseToken) {
		try {
			_service.consumePurchase(3, _context.getPackageName(), purchaseToken);
		} catch (RemoteException e) {
			// Do Nothing
		}
	}

	public ArrayList<IabPurchase> getPurchases() {
		ArrayList<IabPurchase> result = new ArrayList<IabPurchase>();

		// Purchases come back in pages: a null token requests the first page, and each later
		// request passes the token from the previous bundle until none is returned.
		String continueToken = null;
		do {
			Bundle bundle;

			try {
				bundle = _service.getPurchases(3, _context.getPackageName(), "inapp", continueToken);
			} catch (RemoteException e) {
				break;
			} catch (NullPointerException e) {
				break;
			}

			int code = getResponseCodeFromBundle(bundle);
			// A non-OK code or a missing list ends paging, keeping the purchases gathered from
			// earlier pages.
			if (code == RESPONSE_RESULT_OK
					&& bundle.containsKey("INAPP_PURCHASE_ITEM_LIST")
					&& bundle.containsKey("INAPP_PURCHASE_DATA_LIST")
					&& bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

				ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					// The data and signature lists are paired by index.
					String signature = signatureList.get(i);

					try {
						IabPurchase purchase = new IabPurchase(purchaseData, signature);
						// Entries whose JSON fails to parse, or that have no purchase token, are
						// dropped.
						if (!TextUtils.isEmpty(purchase.getPurchaseToken())) {
							result.add(purchase);
						}
					} catch (JSONException e) {
						// Do Nothing
					}
				}

				continueToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
			} else {
				break;
			}
		} while (!TextUtils.isEmpty(continueToken));

		return result;
	}


	private void startService() {
		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// If Manager Object is disposed, do nothing.
				if (!_disposed) {
					_service = IInAppBillingService.Stub.asInterface(service);
					try {
						String packageName = _context.getPackageName();
						// Setup counts as done only when the service reports OK for in-app items
						// under API version 3; consumeToPoint then starts its own thread.
						int response = _service.isBillingSupported(3, packageName, "inapp");
						if (response == RESPONSE_RESULT_OK) {
							_setupDone = true;
							consumeToPoint();
						}
					} catch (RemoteException e) {
						// Do Nothing
					}
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is attempted only when the Play Store exposes the billing service; otherwise
		// setup never completes.
		if (!_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Keeps the text from "P=" up to the next "&": for "a?P=abc&q=1" it stores "P=abc". A URL with
	 * no "P=", or with "P=" at its very start, leaves the stored value unchanged.
	 */
	public void setSessionId(String url) {
		int n = url.indexOf("P=");
		if (0 < n) {
			String temp = url.substring(n);
			n = temp.indexOf("&");
			if (0 < n) {
				temp = temp.substring(0, n);
			}
			_sessionId = temp;
		}
	}

	/**
	 * Posts postData as a UTF-8 form. It returns 1 or 0 from the handler's verdict, or -1, -2 or
	 * -3 for encoding, protocol or I/O failures.
	 */
	public int connectToBackend(String postUrl, String postData, ResponseHandler<Boolean> responseHandler) {
		if (!TextUtils.isEmpty(_sessionId)) {
			// The session pair is appended as one more field: "dev_payload=x" with session "P=abc"
			// becomes "dev_payload=x&P=abc".
			postData = TextUtils.isEmpty(postData) ? _sessionId : postData + "&" + _sessionId;
		}

		ArrayList<NameValuePair> requestDataList = new ArrayList<NameValuePair>();
		// Each "&"-separated piece is split at its first "=", so "a=b=c" gives name "a" and value
		// "b=c".
		for (String p : postData.split("&")) {
			int n = p.indexOf("=");
			String name = p.substring(0, n);
			String value = p.substring(n + 1);
			requestDataList.add(new BasicNameValuePair(name, value));
		}

		boolean isSuccess;

		HttpPost request;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			request = new HttpPost(postUrl);
			request.addHeader("User-Agent", _userAgent);
			request.setEntity(new UrlEncodedFormEntity(requestDataList, "UTF-8"));
			isSuccess = httpClient.execute(request, responseHandler);
		} catch (UnsupportedEncodingException e) {
			return -1;
		} catch (ClientProtocolException e) {
			return -2;
		} catch (IOException e) {
			return -3;
		}
		httpClient.getConnectionManager().shutdown();

		return (isSuccess ? 1 : 0);
	}

	public void launchPurchaseFlow(Activity activity, String productId) {
		// IabActivity handles the purchase, receiving the product id and confirmation URL; its
		// result returns to the given activity under REQUEST_CODE.
		Intent intent = new Intent(_context, IabActivity.class);
		intent.putExtra("productId", productId);
		intent.putExtra("confUrl", _confUrl);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Runs on a new thread because getPurchases and the HTTP posts block. Each owned purchase is
	 * posted separately with its raw JSON and signature.
	 */
	private void consumeToPoint() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (final IabPurchase purchase : getPurchases()) {
					String originalJson = purchase.getOriginalJson();
					String signature = purchase.getSignature();

					ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
						@Override
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							try {
								String result = EntityUtils.toString(response.getEntity(), "UTF-8");
								// Only a body starting "YES" leads to consumption; any other
								// answer leaves the purchase owned, so it is sent again the next
								// time setup completes.
								if (result.startsWith("YES")) {
									consumePurchase(purchase.getPurchaseToken());
								}
							} catch (ClientProtocolException e) {
								throw e;
							} catch (IOException e) {
								throw e;
							}
							return true;
						}
					};
					connectToBackend(_confUrl, ("purchase=" + originalJson + "&signature=" + signature), responseHandler);
				}
			}
		};
		new Thread(runnable).start();
	}


	public static interface OnCreateDevPayloadResultListener {
		public void onCreateDevPayloadResult(String devPayload);
	}

	/**
	 * Runs the POST on an AsyncTask and hands the listener the body of a 200 response, or null for
	 * any other status or failure. The listener runs on the main thread through onPostExecute.
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				ArrayList<NameValuePair> requestDataList = new ArrayList<NameValuePair>();
				requestDataList.add(new BasicNameValuePair("product_id", productId));

				// The session pair is split here at its first "=" and added directly, rather than
				// being appended to a string as connectToBackend does.
				if (!TextUtils.isEmpty(_sessionId)) {
					int n = _sessionId.indexOf("=");
					if (0 < n) {
						requestDataList.add(new BasicNameValuePair(_sessionId.substring(0, n), _sessionId.substring(n + 1)));
					}
				}

				String result = null;

				ResponseHandler<String> responseHandler = new ResponseHandler<String>(){
					@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						return (response.getStatusLine().getStatusCode() == 200 ? EntityUtils.toString(response.getEntity(), "UTF-8") : null);
					}
				};
				HttpPost request;
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					request = new HttpPost(_createUrl);
					request.addHeader("User-Agent", _userAgent);
					request.setEntity(new UrlEncodedFormEntity(requestDataList, "UTF-8"));
					result = httpClient.execute(request, responseHandler);
				} catch (UnsupportedEncodingException e) {
					// Do Nothing
				} catch (ClientProtocolException e) {
					// Do Nothing
				} catch (IOException e) {
					// Do Nothing
				}
				httpClient.getConnectionManager().shutdown();

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				listener.onCreateDevPayloadResult(result);
			}
		};
		task.execute();
	}

	/**
	 * The result code from connectToBackend is ignored, and that method appends the session pair
	 * to the post.
	 */
	public void deleteDevPayload(final String devPayload) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String postData = "dev_payload=" + devPayload;

				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						return (response.getStatusLine().getStatusCode() == 200 ? true : false);
					}
				};
				connectToBackend(_deleteUrl, postData, responseHandler);
			}
		};
		(new Thread(runnable)).start();
	}

}
