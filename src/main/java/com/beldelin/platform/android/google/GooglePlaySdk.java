/*
 * Wraps Google Play in-app billing for purchases, purchase queries, consumption and subscription
 * changes. Most entry points call bindService with a listener object. The first call binds to the
 * Play billing service through BillingServiceConnection; once the service is present, later calls
 * run the listener via queryPurchases on a background thread. A purchase result comes back through
 * onActivityResult, which builds a Purchase and consumes it for pendingListener. Subscription
 * consume and update instead build a BillingClient and start a connection. The singleton shares
 * bound, service, serviceConnection, skuType and pendingListener across all flows, and onDestroy
 * clears the first three.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.IInAppBillingService;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinLang;
import com.beldelin.platform.android.BeldelinOrderListUtil;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.util.ArrayList;
import java.util.List;

public class GooglePlaySdk {

    private static final GooglePlaySdk INSTANCE = new GooglePlaySdk();
    /**
     * SDK proration codes that setReplaceSkusProrationMode maps to BillingFlowParams.ProrationMode
     * values.
     */
    public static final int KL_IMMEDIATE_WITH_TIME_PRORATION = 10001;
    public static final int KL_IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 10002;
    public static final int KL_IMMEDIATE_WITHOUT_PRORATION = 10003;
    public static final int KL_DEFERRED = 10004;

    public static GooglePlaySdk getInstance() {
        return INSTANCE;
    }

    private GooglePlaySdk() {
    }

    public interface FinishedListener<T> {
        void onFinished(int retCode, String retMsg, T data);
    }

    /**
     * Sku type of the most recent getBuyIntentBundle call. onActivityResult and
     * consumePurchaseInternal read it.
     */
    String skuType = BillingClient.SkuType.INAPP;
    // Callback when a purchase is finished
    //建立应用内付购买监听
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdateListener(this);


    //初始化付sdk
    BillingClient billingClient;

    /**
     * Set when bindService accepts the request. service is assigned separately, so bound can be
     * true while service is still null.
     */
    boolean bound = false;
    IInAppBillingService service = null;
    private ServiceConnection serviceConnection = null;
    /**
     * Receives the result of the current purchase flow. purchase() clears it before binding.
     */
    FinishedListener<Purchase> pendingListener = null;
    Beldelin.PurchaseListener updateSubsListener = null;

    /**
     * Static, so one value is shared. setReplaceSkusProrationMode writes it through this.
     */
    static int prorationMode = 1;

    /**
     * Each entry's index equals its response code, so code 4 gives "4:Item unavailable".
     */
    static final String[] BILLING_RESPONSE_MESSAGES = {
            "0:OK",
            "1:User Canceled",
            "2:Unknown",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned"
    };

    /**
     * After the first entry, index i holds code -1000 - i, so index 5 is -1005.
     */
    static final String[] IAB_ERROR_MESSAGES = {
            "0:OK/",
            "-1001:Remote exception during initialization",
            "-1002:Bad response received",
            "-1003:Purchase signature verification failed",
            "-1004:Send intent failed",
            "-1005:User cancelled",
            "-1006:Unknown purchase response",
            "-1007:Missing token",
            "-1008:Unknown error",
            "-1009:Subscriptions not available",
            "-1010:Invalid consumption attempt"
    };

    /**
     * 获取购买 Intent，支持额外参数时使用 getBuyIntentExtraParams
     */
    Bundle getBuyIntentBundle(String packageName, String sku, String developerPayload, Bundle extraParams, String skuType)
            throws RemoteException {
        // Kept so that the Purchase built in onActivityResult uses the same type.
        this.skuType = skuType;
        Bundle buyIntentBundle;
        // Asks whether version 6 of the billing interface supports this sku type; 0 means
        // supported. Then getBuyIntentExtraParams can carry extraParams. Otherwise it falls back
        // to getBuyIntent at version 3 without them.
        if (service.isBillingSupported(6, packageName, skuType) == 0) {
            BeldelinUtil.logd("beldelin.GooglePlaySdk", "use getBuyIntentExtraParams:" + extraParams);
            buyIntentBundle = service.getBuyIntentExtraParams(6, packageName, sku, skuType, developerPayload, extraParams);
        } else {
            BeldelinUtil.logd("beldelin.GooglePlaySdk", "use getBuyIntent");
            buyIntentBundle = service.getBuyIntent(3, packageName, sku, skuType, developerPayload);
        }
        return buyIntentBundle;
    }

    /**
     * 在主线程回调结果
     */
    void postResult(FinishedListener listener, int retCode, Object data) {
        // With a null listener, nothing is posted. Otherwise ListenerCallbackRunnable runs on the
        // BeldelinToastUtil handler.
        if (listener != null) {
            BeldelinToastUtil.handler.post(new ListenerCallbackRunnable(this, retCode, listener, data));
        }
    }

    public void bindService(final Activity activity, final FinishedListener<List<Purchase>> listener) {
        BeldelinUtil.logd("beldelin.GooglePlaySdk", "bindService:" + bound);
        // Already bound. If service is still null, this returns without calling the listener.
        if (bound) {
            if (service != null) {
                queryPurchases(activity, listener);
            }
            return;
        }

        // Check if Google Play Services is available
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // An empty match means the Play Store billing service is absent. The listener then hears
        // about it from NoServiceFinishThread.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (list == null || list.isEmpty()) {
            // Google Play Services is not available.
            // unable to buy items.
            if (listener != null) {
                new NoServiceFinishThread(this, listener).start();
            }
        } else {
            //创建与google服务连接
            serviceConnection = new BillingServiceConnection(this, activity, listener);
            //开启连接服务
            bound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    final void queryPurchases(final Activity activity, final FinishedListener<List<Purchase>> listener) {
        new PurchasesQueryThread(this, activity, listener).start();
    }

    /**
     * Pages through owned items. Each response may carry a continuation token, and the loop
     * repeats until the token is empty or null. A page with a nonzero RESPONSE_CODE adds nothing.
     * Any exception, including one from a null service, is logged and the purchases collected so
     * far are returned.
     */
    public List<Purchase> getPurchases(Activity activity, String skuType) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        String continueToken = null;
        try {
            do {
                BeldelinUtil.logd("beldelin.GooglePlaySdk", "Calling getPurchases with continuation token: " + continueToken);
                Bundle ownedItems = service.getPurchases(3, activity.getPackageName(), skuType, continueToken);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {

                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // Purchase data and signatures are paired by index.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);

                        purchases.add(new Purchase(skuType, purchaseData, signature));
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                BeldelinUtil.logd("dfp order:",ownedItems.toString());
            } while (!TextUtils.isEmpty(continueToken));
        } catch (Exception e) {
            Log.e("beldelin.GooglePlaySdk", e.getMessage(), e);
        }
        return purchases;
    }



    public void getPromotions(Activity activity, FinishedListener<List<Purchase>> listener) {
        bindService(activity,new PromotionsListener(this, listener));
    }

    /**
     * Returns a billing response code: BILLING_UNAVAILABLE when the service is not connected,
     * ERROR when the consume call throws.
     */
    final int consumePurchaseInternal(Activity activity, Purchase purchase, boolean report) {
        BeldelinUtil.logd("beldelin.GooglePlaySdk", "consume:" + purchase);
        int response = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;

        // When report is true, the purchase is sent to the platform order list and unfinished
        // purchases are processed, all before consuming with Play.
        if (report) {
            Bundle bundle = new Bundle();
            bundle.putString("channel", "googleplay");
            bundle.putString("signture_data", purchase.getOriginalJson());
            bundle.putString("signture", purchase.getSignature());
            // Joins sku and developer payload with three underscores, so sku "gem_100" and payload
            // "A1" give "gem_100___A1". The payload is also sent as order_id.
            bundle.putString("goods_id", purchase.getSku() + "___" + purchase.getDeveloperPayload());
            bundle.putString("order_id", purchase.getDeveloperPayload());
            bundle.putString("pay_partners_order_id", Beldelin.getPartenersOrderId());

            // Uses the skuType field from the last buy request, not a value read from the
            // purchase.
            if (BillingClient.SkuType.SUBS.equals(skuType)) {
                //新版本订阅消耗需要传lastpurchase
                bundle.putString("subscription", "new");
                bundle.putString("purchaseToken", purchase.getToken());
            }
            BeldelinOrderListUtil.getInstance(activity).platFormPurchase(bundle);
            BeldelinOrderListUtil.getInstance(activity).doUnFinishedPurchase();
        }

        if (bound && serviceConnection != null && service != null) {
            try {
                // Consumes by purchase token through version 3 of the billing interface.
                response = service.consumePurchase(3, activity.getPackageName(), purchase.getToken());
            } catch (Exception e) {
                response = BillingClient.BillingResponseCode.ERROR;
                Log.e("beldelin.GooglePlaySdk", e.getMessage(), e);
            }
        }

        return response;
    }

    public void consumePurchase(Activity activity, Purchase purchase, FinishedListener<Purchase> listener) {
        // Consumption runs on its own thread, and the listener is given to that thread.
        new ConsumeThread(this, activity, purchase, listener).start();
    }

    protected void purchase(final Activity activity, String skuType, final int requestCode, String orderId) {

        //显示 遮罩系
        BeldelinToastUtil.showProgressDialog(activity, "", BeldelinLang.getInstance().loading());

        pendingListener = null;
        // pendingListener was reset above, so a listener left by an earlier flow is not reused.
        bindService(activity,new PurchaseFlowListener(this,skuType,orderId,requestCode,activity));
    }

    public void getSkuDetails(final Activity activity, ArrayList<String> skuList, FinishedListener<ArrayList<String>> listener) {
        bindService(activity,new SkuDetailsListener(this,skuList,activity,listener));
    }

    public void getSubsPurchases(final Activity activity, Bundle bundle) {
        bindService(activity,new SubsPurchasesListener(this,activity,bundle));
    }

    //消耗订阅数据
    public void consumeSubs(final Activity activity, String sku, final String purchaseToken) {
        //建立应用内付请求处理
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Each call replaces billingClient with a new client built on the shared
        // purchasesUpdatedListener. The work continues in the connection listener once
        // startConnection reports back.
        billingClient.startConnection(new ConsumeSubsConnectionListener(this, purchaseToken));
    }
    public void updateSubsPurchases(final Activity activity, String sku, final String purchaseToken,Beldelin.PurchaseListener listener) {
        //建立应用内付请求处理
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // As in consumeSubs, this replaces any earlier billingClient.
        billingClient.startConnection(new UpdateSubsConnectionListener(this,purchaseToken,activity,listener));
    }

    public void setReplaceSkusProrationMode(int prorationMode) {
        // Unknown codes such as 0 fall back to IMMEDIATE_WITH_TIME_PRORATION, the same mode as
        // KL_IMMEDIATE_WITH_TIME_PRORATION.
        switch (prorationMode) {
            case KL_IMMEDIATE_WITH_TIME_PRORATION:
                this.prorationMode = BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
                break;
            case KL_IMMEDIATE_AND_CHARGE_PRORATED_PRICE:
                this.prorationMode = BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
                break;
            case KL_IMMEDIATE_WITHOUT_PRORATION:
                this.prorationMode = BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION;
                break;
            case KL_DEFERRED:
                this.prorationMode = BillingFlowParams.ProrationMode.DEFERRED;
                break;
            default:
                this.prorationMode = BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
                break;
        }
    }

    public void onResume(final Activity activity) {
        // Binds again with no listener, so nothing is queried on resume.
        if (!bound)
            bindService(activity, null);
    }

    public void onDestroy(Activity activity) {
        // Unbind errors are ignored and the state is reset either way, so the next bindService
        // starts a fresh connection.
        if (bound && serviceConnection != null) {
            try {
                activity.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            bound = false;
            service = null;
            serviceConnection = null;
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results under any other request code are ignored.
        if (requestCode == 9003) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    BeldelinUtil.logd("dfp purchase:",purchaseData);
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    if (purchaseData != null && dataSignature != null) {
                        Purchase purchase = new Purchase(skuType, purchaseData, dataSignature);

                        // A purchase with a developer payload is consumed and reported through
                        // pendingListener. One without a payload goes straight to pendingListener
                        // with code 0.
                        if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                            consumePurchase(activity, purchase, pendingListener);
                        } else {
                            pendingListener.onFinished(0, IAB_ERROR_MESSAGES[0], purchase);
                        }

                    } else {
                        if (pendingListener != null) {
                            pendingListener.onFinished(6, IAB_ERROR_MESSAGES[6], null);
                        }
                    }
                } catch (Exception e) {
                    Log.e("beldelin.GooglePlaySdk", "onActivityResult:" + e.getMessage(), e);
                    if (pendingListener != null)
                        pendingListener.onFinished(6, IAB_ERROR_MESSAGES[6], null);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (pendingListener != null) {
                    // A cancel reports -1005 with the "User cancelled" text. Other result codes
                    // report 6.
                    pendingListener.onFinished(-1005, IAB_ERROR_MESSAGES[5], null);
                }
            } else {
                if (pendingListener != null) {
                    pendingListener.onFinished(6, IAB_ERROR_MESSAGES[6], null);
                }
            }
        }
    }
}
