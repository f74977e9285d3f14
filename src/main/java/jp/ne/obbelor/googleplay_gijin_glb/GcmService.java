/*
 * Turns an incoming push message into a status-bar notification that opens the Gijin activity when
 * tapped. Nothing is shown unless the extras carry non-empty title, text and ticker strings.
 */
package jp.ne.obbelor.googleplay_gijin_glb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.ne.obbelor.gcm.GcmIntentService;

public class GcmService extends GcmIntentService{

	@Override
	public void onRemoteNotification(Bundle extras) {
		String title = extras.getString("title");
		String text = extras.getString("text");
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)) {
			String ticker = extras.getString("ticker");
			if (!TextUtils.isEmpty(ticker)) {
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Gijin.class), 0);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.icon_nw);
				builder.setTicker(ticker);
				builder.setContentTitle(title);
				builder.setContentText(text);
				builder.setContentIntent(contentIntent);
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);
				// The light is red and blinks 50 ms on, 3000 ms off.
				builder.setLights(Color.RED, 50, 3000);
				builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Tag "gijin" with id 1 is reused, so each new message replaces the previous
				// notification rather than adding another.
				notificationManager.cancel("gijin", 1);
				notificationManager.notify("gijin", 1, builder.build());
			}
		}
	}

}
