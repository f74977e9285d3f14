/*
 * Hosts the game page in a JavaScript-enabled WebView and connects it to in-app billing and push
 * registration. Navigation is the bridge: a URL with the billing scheme is taken from the WebView
 * and its remainder handed to the shared BillingManager as the product to buy, each started page's
 * URL becomes the session, and a finished page hides the progress bar and restores touch. onCreate
 * sets up that singleton, registers with GCM, then loads the top page.
 */
package jp.ne.obbelor.googleplay_gijin_glb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.ne.obbelor.gcm.GcmHelper;
import jp.ne.obbelor.iab.BillingManager;

public class Gijin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final ProgressBar progressBar = findViewById(R.id.inplayView);
		WebView webView = findViewById(R.id.WebView01);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(BillingManager.SCHEME_KEYWORD_INAPP)) {
					BillingManager.commonInstance().launchPurchaseFlow(url.substring(BillingManager.SCHEME_KEYWORD_INAPP.length()));
					// Returning true stops the WebView from loading the billing URL itself; other
					// URLs return false and load as usual.
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				BillingManager.commonInstance().setSessionId(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Undoes what a purchase in progress set.
				progressBar.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
		// The WebView's own user agent is given to both billing and GCM, so their backend posts
		// identify as the page does.
		String userAgent = webView.getSettings().getUserAgentString();

		BillingManager billingManager = BillingManager.commonInstance();
		billingManager.initialize(this, userAgent, webView);
		billingManager.setUrls(getString(R.string.iab_conf_url), getString(R.string.iab_create_url), getString(R.string.iab_delete_url));
		billingManager.setProgressBar(progressBar);

		new GcmHelper(this).register(getString(R.string.gcm_sender_id), getString(R.string.gcm_reg_url), userAgent);

		webView.loadUrl(getString(R.string.top_url));
	}

	@Override
	protected void onResume() {
		super.onResume();
		BillingManager.commonInstance().onResume();
	}

	@Override
	protected void onDestroy() {
		BillingManager.commonInstance().onDestroy();
		super.onDestroy();
	}

}
