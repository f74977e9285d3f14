/*
 * Robolectric tests of push messaging, with the local Backend as the registration server. One test
 * drives GcmHelper.register through missing Play services, a rejected post, an accepted one and an
 * app upgrade, counting posts; the other sends a GCM receive broadcast through
 * GcmBroadcastReceiver to GcmService and checks the notification posted.
 */
package jp.ne.obbelor.googleplay_gijin_glb;

import static jp.ne.obbelor.googleplay_gijin_glb.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.concurrent.Executor;

import jp.ne.obbelor.gcm.GcmHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * JUnit builds a new instance for each test, so each test has its own server, stopped in
	 * stopBackend.
	 */
	private final Backend backend;

	public GcmTest() throws Exception {
		backend = new Backend();
	}

	@After
	public void stopBackend() {
		backend.close();
	}

	@Test
	public void registrationIsPostedAndKeptOnlyWhenTheBackendSaysOk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GcmHelper helper = new GcmHelper(activity);
		// The registration's background task runs at once, so each post has happened when register returns.
		ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);

		// No Play services package is installed yet, so register shows the error dialog and posts
		// nothing.
		helper.register("sender", backend.url(), "agent/1");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(backend.bodies.isEmpty());

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		// The post is recorded even though the reply is NG; its body is the form-encoded reg_id,
		// whose value starts with the sender id and an encoded colon.
		backend.reply = "NG";
		helper.register("sender", backend.url(), "agent/1");
		assertTrue(backend.bodies.get(0).startsWith("reg_id=sender%3A"));
		assertEquals("agent/1", backend.userAgents.get(0));

		backend.reply = "OK";
		// After the NG reply this call posts again and its OK reply is kept, so the next call
		// posts nothing: 1 + 1 = 2 bodies.
		helper.register("sender", backend.url(), "agent/1");
		helper.register("sender", backend.url(), "agent/1");
		assertEquals(2, backend.bodies.size());

		// A higher versionCode makes register post again despite the kept registration, giving the
		// third body.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode++;
		helper.register("sender", backend.url(), "agent/1");
		assertEquals(3, backend.bodies.size());
	}

	@Test
	public void aMessageReachesGcmServiceAndIsNotifiedOnlyWhenComplete() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Gijin").putExtra("text", "A new event");

		app.sendBroadcast(message);
		handOnToService(app);
		// Tag gijin and id 1 are where GcmService posts; with no ticker extra nothing is posted
		// there.
		assertNull(shadowOf(notifications).getNotification("gijin", 1));

		app.sendBroadcast(message.putExtra("ticker", "Event"));
		handOnToService(app);
		Notification notification = shadowOf(notifications).getNotification("gijin", 1);
		assertEquals("Event", notification.tickerText);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Gijin.class.getName(), opens.getComponent().getClassName());
	}

	/** Starts the service that the receiver asked for, as Android would, and waits until it has handled the message. */
	private static void handOnToService(Application app) throws InterruptedException {
		// Idling the main looper delivers the broadcast, so the receiver's startService call is
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmService.class.getName(), started.getComponent().getClassName());
		GcmService service = Robolectric.buildService(GcmService.class, started).create().startCommand(0, 1).get();
		// Polls until the service has stopped itself, taken here as the message handled.
		await(() -> shadowOf(service).isStoppedBySelf());
	}
}
