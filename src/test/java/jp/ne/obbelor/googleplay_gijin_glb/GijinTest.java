/*
 * Robolectric tests of Gijin against the in-process BillingClient store and a local Backend.
 * BillingManager is one shared instance from commonInstance, so launch points its three URLs at
 * the backend between create and the rest of start-up, and the static store is emptied before each
 * test. Tests call the WebView client's callbacks directly, then check what the backend received,
 * which purchases the store still owns, the last URL loaded, the progress bar and the touch block.
 */
package jp.ne.obbelor.googleplay_gijin_glb;

import static jp.ne.obbelor.googleplay_gijin_glb.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.ne.obbelor.iab.BillingManager;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GijinTest {
	/**
	 * One-time product item01 at $0.99, 990000 micros in USD, in the shape the ProductDetails stub
	 * reads.
	 */
	private static final String ITEM = "{\"productId\":\"item01\",\"type\":\"inapp\",\"title\":\"Gem\",\"description\":\"A gem\","
			+ "\"oneTimePurchaseOffer\":{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}";

	private final Backend backend;
	/**
	 * Null once a test has torn the activity down itself, so leave does not destroy it twice.
	 */
	private ActivityController<Gijin> controller;
	private WebView webView;
	private View progressBar;

	public GijinTest() throws Exception {
		backend = new Backend();
	}

	@Before
	public void clearStore() {
		BillingClient.clearStore();
	}

	@After
	public void leave() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		backend.close();
	}

	/** Launches Gijin as Android does, with the backend's URL as the confirm URL before resume. */
	private Gijin launch() {
		controller = Robolectric.buildActivity(Gijin.class).create();
		// onCreate has already set the URLs from resources; replacing them here, before resume,
		// sends posts made from resume to the backend.
		BillingManager.commonInstance().setUrls(backend.url(), backend.url(), backend.url());
		Gijin gijin = controller.start().postCreate(null).resume().visible().get();
		webView = gijin.findViewById(R.id.WebView01);
		progressBar = gijin.findViewById(R.id.inplayView);
		return gijin;
	}

	private WebViewClient page() {
		return shadowOf(webView).getWebViewClient();
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private boolean touchBlocked(Gijin gijin) {
		return (gijin.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
	}

	private static Purchase purchase(String token, int state, boolean acknowledged) throws JSONException {
		// The signature sig-<token> lets a test tell which purchase a posted body came from.
		return new Purchase("{\"productId\":\"item01\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
				+ ",\"acknowledged\":" + acknowledged + "}", "sig-" + token);
	}

	@Test
	public void openingTheAppLoadsTheTopPageSetsUpBillingAndAsksForPush() {
		Gijin gijin = launch();
		assertEquals(gijin.getString(R.string.top_url), loaded());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(BillingManager.commonInstance().isSetupDone());
		assertEquals(View.GONE, progressBar.getVisibility());
		// No Play services on this device: push registration shows the error dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void resumeConsumesLeftoversAndDestroyDisposes() throws Exception {
		BillingClient.addOwnedPurchase(purchase("old1", Purchase.PurchaseState.PURCHASED, true));
		launch();
		// An acknowledged, purchased leftover is consumed on resume without a post, as the empty
		// bodies at the end confirm.
		assertFalse(BillingClient.isOwned("old1"));

		BillingManager manager = BillingManager.commonInstance();
		controller.pause().stop().destroy();
		controller = null;
		// Destroy disposes the old manager, and commonInstance then hands out a fresh one that is
		// not disposed.
		assertTrue(manager.isDisposed());
		assertFalse(BillingManager.commonInstance().isDisposed());

		// Opened again, the new billing client connects and consumes what was left over since.
		BillingClient.addOwnedPurchase(purchase("old2", Purchase.PurchaseState.PURCHASED, true));
		launch();
		assertFalse(BillingClient.isOwned("old2"));
		assertTrue(backend.bodies.isEmpty());
	}

	@Test
	public void aStartedPageKeepsTheSessionForBackendPosts() {
		launch();
		page().onPageStarted(webView, "http://game/page?P=ab12&x=1", null);
		// The P query parameter of the started page, ab12, is appended to the posted body; x=1 is
		// not.
		BillingManager.commonInstance().connectToBackend(backend.url(), "a=1");
		assertEquals("a=1&P=ab12", backend.bodies.get(0));
	}

	@Test
	public void buyingFromThePagePostsConsumesAndLoadsTheReply() throws Exception {
		Gijin gijin = launch();
		BillingClient.addProduct(new ProductDetails(ITEM));
		// Unpaid, as the store is by default: nothing changes.
		assertTrue(page().shouldOverrideUrlLoading(webView, "iab-inapp:item01"));
		// The stub's flow ends USER_CANCELED, so no post, progress bar or touch block follows,
		// though the URL was still taken from the WebView.
		assertTrue(backend.bodies.isEmpty());
		assertEquals(View.GONE, progressBar.getVisibility());
		assertFalse(touchBlocked(gijin));

		Purchase paid = purchase("tok1", Purchase.PurchaseState.PURCHASED, false);
		BillingClient.setNextPurchase(paid);
		// The reply is a verdict, a bar and the URL to load next.
		backend.reply = "YES|http://game/done";
		page().shouldOverrideUrlLoading(webView, "iab-inapp:item01");
		// While the purchase is sent, the progress bar shows and the window refuses touch until a
		// page finishes.
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertTrue(touchBlocked(gijin));
		await(() -> "http://game/done".equals(loaded()));
		String body = backend.bodies.get(0);
		// The purchase JSON is form-encoded, so its opening {"productId":"item01" becomes
		// %7B%22productId%22%3A%22item01%22, followed by the signature and a recode field.
		assertTrue(body, body.startsWith("purchase=%7B%22productId%22%3A%22item01%22") && body.contains("&signature=sig-tok1&recode="));
		// A YES verdict consumes the purchase.
		assertFalse(BillingClient.isOwned("tok1"));

		page().onPageFinished(webView, "http://game/done");
		assertEquals(View.GONE, progressBar.getVisibility());
		assertFalse(touchBlocked(gijin));
	}

	@Test
	public void aNoReplyLoadsItsPageAndKeepsThePurchase() throws Exception {
		launch();
		BillingClient.addProduct(new ProductDetails(ITEM));
		BillingClient.setNextPurchase(purchase("tok2", Purchase.PurchaseState.PURCHASED, false));
		backend.reply = "NO|http://game/no";
		page().shouldOverrideUrlLoading(webView, "iab-inapp:item01");
		await(() -> "http://game/no".equals(loaded()));
		// With NO the page still loads but nothing is consumed.
		assertTrue(BillingClient.isOwned("tok2"));
	}

	@Test
	public void leftoversUnacknowledgedGoThroughTheBackend() throws Exception {
		BillingClient.addOwnedPurchase(purchase("done", Purchase.PurchaseState.PURCHASED, true));
		BillingClient.addOwnedPurchase(purchase("open", Purchase.PurchaseState.PURCHASED, false));
		backend.reply = "YES|http://game/left";
		launch();
		await(() -> "http://game/left".equals(loaded()));
		// Only the unacknowledged leftover, sig-open, is posted; the acknowledged one is consumed
		// without a post and YES consumes the other, so neither stays owned.
		assertEquals(1, backend.bodies.size());
		assertTrue(backend.bodies.get(0).contains("sig-open"));
		assertFalse(BillingClient.isOwned("done") || BillingClient.isOwned("open"));
	}

	@Test
	public void aPendingPurchaseLoadsTheReplyWithoutConsuming() throws Exception {
		launch();
		Purchase pending = purchase("tok3", Purchase.PurchaseState.PENDING, false);
		BillingClient.addOwnedPurchase(pending);
		// A pending purchase only gets its reply's URL loaded; it stays unconsumed.
		BillingManager.commonInstance().consumePurchase(pending, "YES|http://game/pending");
		await(() -> "http://game/pending".equals(loaded()));
		assertTrue(BillingClient.isOwned("tok3"));
	}

	@Test
	public void productDetailsComeFromEarlierLookUps() throws Exception {
		launch();
		BillingClient.addProduct(new ProductDetails(ITEM));
		BillingManager manager = BillingManager.commonInstance();
		// item01 is looked up here; other is in neither the store nor any look-up, so one map
		// comes back.
		manager.launchPurchaseFlow("item01");
		List<HashMap<String, String>> json = manager.getProductDetailsJson("item01,other");
		assertEquals(1, json.size());
		HashMap<String, String> item = json.get(0);
		// Every value is a string: price is the formatted price and price_amount_micros the
		// micros, 990000, as text.
		assertEquals(Arrays.asList("item01", "inapp", "$0.99", "Gem", "A gem", "USD", "990000"),
				Arrays.asList(item.get("productId"), item.get("type"), item.get("price"), item.get("title"),
						item.get("description"), item.get("price_currency_code"), item.get("price_amount_micros")));
	}

	@Test
	public void backendPostsEncodeValuesAndFailuresGiveEmpty() {
		launch();
		BillingManager manager = BillingManager.commonInstance();
		backend.reply = "OK";
		assertEquals("OK", manager.connectToBackend(backend.url(), "v=a b&u=x/y"));
		// Values are form-encoded: the space becomes + and the slash %2F, while names and
		// separators stay as given.
		assertEquals("v=a+b&u=x%2Fy", backend.bodies.get(0));
		// The post carries the WebView's user agent, the one Gijin passed to initialize.
		assertEquals(webView.getSettings().getUserAgentString(), backend.userAgents.get(0));
		backend.status = 500;
		// A 500 status makes connectToBackend return an empty string rather than throw.
		assertEquals("", manager.connectToBackend(backend.url(), "v=1"));
	}
}
