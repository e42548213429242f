/*
 * Connects the bound billing service to GooglePlaySdk. Once the service connects it stores the
 * binder interface on the sdk and starts the purchase query that was waiting, passing it the
 * listener given at bind time.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

/** Keeps the bound billing service and goes on with the pending work once it connects. */
class BillingServiceConnection implements ServiceConnection {
    private final GooglePlaySdk sdk;
    private final Activity activity;
    private final GooglePlaySdk.FinishedListener<List<Purchase>> listener;

    BillingServiceConnection(GooglePlaySdk sdk, Activity activity, GooglePlaySdk.FinishedListener<List<Purchase>> listener) {
        this.sdk = sdk;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The service is stored before the query starts, so the query thread finds it set.
        sdk.service = IInAppBillingService.Stub.asInterface(binder);
        sdk.queryPurchases(activity, listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only service is cleared and bound stays true, so bindService calls before reconnection
        // return without calling their listener.
        sdk.service = null;
    }
}
