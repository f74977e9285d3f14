/*
 * Bridges Google Play Billing and a WebView storefront through one shared singleton. initialize
 * builds the BillingClient and its purchase listener, onResume connects it, and a successful setup
 * first settles older in-app purchases. New or leftover purchases go to consumeToPoint, which
 * posts the purchase JSON and signature to the confirmation URL on a worker thread; a reply
 * starting with YES goes on to consumePurchase, and one starting with NO skips it. Each path ends
 * by loading the part of the reply after the first '|' into the WebView. Product details fetched
 * along the way are cached for getProductDetailsJson.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingManager {
    /**
     * Each flag is a distinct bit (1, 2, 4), so they can be OR-ed into one byte without clashing.
     */
    public static final byte ENV_SETUP_DONE = 1;
    public static final byte ENV_SUPPORT_INAPP = 2;
    public static final byte ENV_SUPPORT_SUBS = 4;
    public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";
    public static final String SCHEME_KEYWORD_SUBS = "iab-subs:";
    /**
     * Created eagerly when the class loads, so every caller shares this one instance and its
     * state.
     */
    private static BillingManager _instance = new BillingManager();
    private Activity _mainActivity;
    private WebView _webView;
    private ProgressBar _progressBar;
    private boolean _disposed;
    private boolean _consumed;
    private boolean _setupDone;
    private String _recodeId;
    private String _confUrl;
    private String _createUrl;
    private String _deleteUrl;
    private String _sessionId;
    private String _userAgent;
    private String _developerPayload;
    private PurchasesUpdatedListener _purchasesUpdatedListener;
    private BillingClientStateListener _billingClientStateListener;
    private BillingClient _billingClient;
    private ConsumeParams _consumeParam;
    private String _subsUrl;
    /**
     * Cache of product details keyed by product id, filled by launchPurchaseFlow and by the
     * unacknowledged-purchase branch of consumeOldPurchases, and read only by
     * getProductDetailsJson; entries are overwritten, never removed.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    private BillingManager() {

    }

    /**
     * Returns the shared instance and clears _disposed, so fetching it after onDestroy revives it
     * for a later onResume.
     */
    public static BillingManager commonInstance() {
        if (_instance.isDisposed()) {
            _instance._disposed = false;
        }
        return _instance;
    }

    public boolean isDisposed() {
        return _disposed;
    }

    public boolean isSetupDone() {
        return _setupDone;
    }

    /**
     * Connects only while not disposed and not yet set up, so repeated resumes after a good setup
     * do nothing; initialize must have run first, since startService uses _billingClient.
     */
    public void onResume() {

        if (!_disposed && !_setupDone) {
            // 自動復帰されるパターン
            startService();
        }
    }

    public void onDestroy() {
        _disposed = true;
        // The next initialize builds a new client, which the next onResume must connect again.
        _setupDone = false;
    }

    /**
     * Must run before onResume and launchPurchaseFlow, because both use the BillingClient built at
     * the end here; the session id is reset to empty, so no P= pair is sent until setSessionId
     * finds one.
     */
    public void initialize(Activity mainActivity, String userAgent, WebView webView) {
        _mainActivity = mainActivity;
        _webView = webView;
        _userAgent = userAgent;
        _disposed = false;
        _sessionId = "";

        //listener
        _purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // A null list or any non-OK code, such as a cancelled purchase, leaves the screen
                // untouched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                    // This blocks touches and shows the progress bar before consuming. Gijin's
                    // WebViewClient clears the flag and hides the bar when the next page finishes.
                    _mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // _progressBar must be set through setProgressBar before a purchase completes,
                    // or this line has nothing to show.
                    _progressBar.setVisibility(View.VISIBLE);

                    // Each purchase is checked with the backend on its own thread, so several
                    // purchases are confirmed in parallel, with no fixed order among them.
                    for (Purchase purchase : purchases) {
                        consumeToPoint(purchase);
                    }
                }
                else{
                    int responseCode = billingResult.getResponseCode();
                }
            }
        };

        //init
        _billingClient = BillingClient.newBuilder(_mainActivity.getApplicationContext()).setListener(_purchasesUpdatedListener).enablePendingPurchases().build();
    }

    /**
     * Sweeps in-app purchases still owned by the user once setup succeeds, so an item bought
     * earlier but never consumed can be bought again.
     */
    public void consumeOldPurchases() {
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        _billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<Purchase> purchases) {
                Log.d("IAB", "response_code:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases.isEmpty()) {
                    return;
                }
                for (Purchase purchase : purchases) {
                    // An acknowledged, purchased item is consumed directly with an empty callback,
                    // so no backend call or page load follows.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                        ConsumeParams params = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                            }
                        };

                        _billingClient.consumeAsync(params, listener);
                    } else if (!purchase.isAcknowledged()) {
                        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    return;
                                }

                                for (ProductDetails productDetails : productDetailsList) {
                                    productDetailsMap.put(productDetails.getProductId(), productDetails);
                                }

                                consumeToPoint(purchase);
                            }
                        };

                        // commonInstance returns this same object, but calling it also clears
                        // _disposed.
                        BillingManager.commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, listener);
                    }
                }
            }
        });
    }

    /**
     * Only _confUrl is read in this class, by consumeToPoint; it must be set before any purchase
     * reaches it.
     */
    public void setUrls(String confUrl, String createUrl, String deleteUrl) {
        _confUrl = confUrl;
        _createUrl = createUrl;
        _deleteUrl = deleteUrl;
    }

    public void setProgressBar(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    private void startService() {
        // The same listener is reused on reconnect, so a later successful setup runs the
        // old-purchase sweep again.
        _billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("IAB", "init: " + billingResult.getDebugMessage());
                // The BillingClient is ready. You can query purchases here.
                if (!_disposed && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumeOldPurchases();
                    // Set after the sweep is only queued; the sweep's results arrive later through
                    // its own callback.
                    _setupDone = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // reconnect
                _billingClient.startConnection(_billingClientStateListener);
            }
        };

        _billingClient.startConnection(_billingClientStateListener);
    }

    /**
     * Keeps the whole name=value pair so connectToBackend can append it as is; for
     * "page=2&P=ab12&x=1" it stores "P=ab12". With no match, the previous value stays.
     */
    public void setSessionId(String url) {

        Pattern pattern = Pattern.compile("P=[a-zA-Z0-9]+");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            _sessionId = matcher.group();
        }
    }

    /**
     * Blocking POST that returns the response body, or an empty string on a non-200 status or an
     * I/O failure; callers test the prefix, so an empty reply triggers neither branch.
     */
    public String connectToBackend(String requestUrl, String postData) {
        StringBuilder sb = new StringBuilder();
        StringBuilder postParam = new StringBuilder();
        HttpURLConnection con = null;

        // The session pair is appended last, so "a=1 2" with session "P=ab" becomes "a=1 2&P=ab".
        if (!TextUtils.isEmpty(_sessionId)) {
            if (TextUtils.isEmpty(postData)) {
                postData = _sessionId;
            } else {
                postData += ("&" + _sessionId);
            }
        }

        String separator = "";

        // Splits each pair at its first '=' and URL-encodes only the value: "a=1 2&P=ab" becomes
        // "a=1+2&P=ab", and "k=x=y" keeps name k with value "x%3Dy".
        for (String param : postData.split("&")) {
            int i = param.indexOf("=");
            String name = param.substring(0, i);
            String value = param.substring(i + 1);

            postParam.append(separator);
            postParam.append(name);
            postParam.append("=");
            postParam.append(URLEncoder.encode(value));

            // The separator becomes "&" after the first pair, so none leads the body.
            if (separator.isEmpty()) {
                separator = "&";
            }
        }

        try {
            // [1]URLオブジェクトの生成
            URL url = new URL(requestUrl);
            // [2]URLConnectionオブジェクトの生成
            con = (HttpURLConnection) url.openConnection();
            //[3]HTTPメソッドの指定
            con.setRequestMethod("POST");
            // Sends the agent string given to initialize.
            con.setRequestProperty("User-Agent", _userAgent);
            //[4]リダイレクトの自動追跡を許可する設定
            con.setInstanceFollowRedirects(true);
            //[5]リクエストボディの送信を許可する設定
            con.setDoOutput(true);

            //[6]接続
            con.connect();
            //[7]POSTデータの送信
            OutputStream out = con.getOutputStream();
            // The body has been built and encoded in full before the stream opens.
            out.write(postParam.toString().getBytes());
            out.flush();
            out.close();
            //[8]レスポンスコードの取得
            int status = con.getResponseCode();

            // Any other status leaves sb empty, so the method returns "".
            if (HttpURLConnection.HTTP_OK == status) {
                //[9]レスポンスボディを取得するためのストリームの取得
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                //[10]受信データの読み込み
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a multi-line body comes back joined into
                    // one line.
                    sb.append(line);
                }
            }
        } catch (MalformedURLException e) {
            // Failures are only printed; the caller sees them as an empty reply.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //[11]後処理
            if (con != null) {
                con.disconnect();
            }
        }

        return sb.toString();
    }

    /**
     * Looks up the one product id, caches what comes back, and opens the Play purchase sheet on
     * _mainActivity; the result arrives later through the purchase listener set up in initialize.
     */
    public void launchPurchaseFlow(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // On any non-OK lookup, no sheet opens and the caller gets no signal.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    for(ProductDetails productDetails : productDetailsList) {
                        productDetailsMap.put(productDetails.getProductId(), productDetails);

                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
                        builder.setProductDetails(productDetails);
                        productDetailsParamsList.add(builder.build());
                    }

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    _billingClient.launchBillingFlow(_mainActivity, billingFlowParams);
                }
            }
        };
        BillingManager.commonInstance().getProductDetails(skuList , BillingClient.ProductType.INAPP, listener);
    }

    /**
     * Only purchased items are sent to the backend; pending or unspecified states are dropped
     * here.
     */
    private void consumeToPoint(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // The backend call blocks on the network, which Android forbids on the main thread, so it
        // runs on a new thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                String purchaseData = purchase.getOriginalJson();
                String signatureData = purchase.getSignature();
                String recodeId = _recodeId;

                // The raw purchase JSON and signature go to the backend as they are;
                // connectToBackend URL-encodes each value.
                String result = connectToBackend(_confUrl, "purchase=" + purchaseData + "&signature=" + signatureData + "&recode=" + recodeId);

                Log.d("IAB", result);
                // The backend reply is expected as a status and a page separated by '|', for
                // example "YES|next-page", which splits into ["YES", "next-page"].
                if (result.startsWith("YES")) {
                    consumePurchase(purchase, result);
                } else if (result.startsWith("NO")) {
                    String[] responseParse = result.split("\\|");
                    Log.d("IAB", "call onActivityResult:" + responseParse[1]);
                    //thread
                    _webView.post(new Runnable() {
                        @Override
                        public void run() {
                            _webView.loadUrl(responseParse[1]);
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Split by purchase state: PENDING loads the reply's page without consuming, PURCHASED
     * consumes first and loads only if that succeeds, and any other state does nothing.
     */
    public void consumePurchase(final Purchase purchase, String responseData) {

        switch (purchase.getPurchaseState()) {
            //PENDING
            case Purchase.PurchaseState.PENDING: {
                Log.d("IAB", "call Pending");
                final String[] responseParse = responseData.split("\\|");
                Log.d("IAB", "call onActivityResult:" + responseParse[1]);
                _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        _webView.loadUrl(responseParse[1]);
                    }
                });
                break;
            }
            // After consuming, the same product can be bought again.
            case Purchase.PurchaseState.PURCHASED: {
                // Consume the purchase asynchronously
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // On a failed consume the purchase stays owned, so the next setup sweep in
                        // consumeOldPurchases sees it again.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            final String[] responseParse = responseData.split("\\|");
                            Log.d("IAB", "call onActivityResult:" + responseParse[1]);
                            //thread

                            _webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    _webView.loadUrl(responseParse[1]);
                                }
                            });

                        } else {
                            // Handle error response codes.
                            Log.d("IAB", "consume failed (status :" + billingResult.getResponseCode() + ")");
                        }
                    }
                };

                _billingClient.consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * Builds one query entry per id, all with the same product type, and hands the listener to the
     * billing client, which calls it later with the details it finds.
     */
    public void getProductDetails(List<String> skuList, String productType, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String sku : skuList) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build();
            productList.add(product);

        }
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();

        builder.setProductList(productList);

        _billingClient.queryProductDetailsAsync(builder.build(), listener);
    }

    /**
     * Works only from the cache, so a product appears only after an earlier lookup stored it; for
     * "a,b" with a and c cached, the result holds just a, in the HashMap's iteration order.
     */
    public List<HashMap<String, String>> getProductDetailsJson(String strSkuList) {

        HashMap<String, Boolean> skuList = new HashMap<>();
        // A HashMap is used as a set, so a duplicate id in the list has no extra effect.
        for (String sku : strSkuList.split(",")) skuList.put(sku, true);

        List<HashMap<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, ProductDetails> entry : productDetailsMap.entrySet()) {

            ProductDetails details = entry.getValue();
            // Skip cached products that were not requested
            if (!Boolean.TRUE.equals(skuList.get(details.getProductId()))) continue;

            HashMap<String, String> detailsMap = new HashMap<>();
            detailsMap.put("productId", details.getProductId());
            detailsMap.put("type", details.getProductType());
            // The reads of getOneTimePurchaseOfferDetails here assume one-time in-app products,
            // the type every lookup in this class asks for.
            detailsMap.put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
            detailsMap.put("title", details.getTitle());
            detailsMap.put("description", details.getDescription());
            detailsMap.put("price_currency_code", details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            // Micros are millionths of the currency unit, so a price of 1.20 arrives as "1200000".
            detailsMap.put("price_amount_micros", Long.toString(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros()));

            list.add(detailsMap);
        }

        return list;
    }
}
