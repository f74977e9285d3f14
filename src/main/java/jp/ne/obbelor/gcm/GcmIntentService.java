package jp.ne.obbelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles one GCM message at a time on a worker thread and hands its extras on.
 */
public abstract class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// The name labels the worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// A message without extras carries nothing to show.
		if (null != extras && !extras.isEmpty()) {
			onRemoteNotification(extras);
		}
	}

	/**
	 * Called on the worker thread, never with null or empty extras.
	 */
	public abstract void onRemoteNotification(Bundle extras);

}
