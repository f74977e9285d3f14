package jp.ne.obbelor.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.obbelor.googleplay_gijin_glb.GcmService;

/**
 * Receives GCM messages and hands each one, extras included, to the app's GcmService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A copy keeps the message's action and extras; only the target becomes GcmService.
		context.startService(new Intent(intent).setClass(context, GcmService.class));
	}

}
