package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.beldelin.platform.android.google.GooglePlaySdk;

import org.json.JSONObject;

/**
 * The platform SDK's entry for the game: init, sign-in, payment, role info, pages and the
 * activity's lifecycle.
 */
public class BeldelinProxy {
	private static final BeldelinProxy INSTANCE = new BeldelinProxy();

	private Beldelin.LogoutListener logoutListener = null;
	private Beldelin.PurchaseListener purchaseSuccessListener = null;

	public static BeldelinProxy getInstance() {
		return INSTANCE;
	}

	public void init(Activity activity, Beldelin.initCallback callback) {
		BeldelinConf.init(activity);
		callback.onComplete(0, null);
	}

	/** Signs in again with the account kept from the last sign-in, else as a guest by this device. */
	public void doLogin(Activity activity, final Beldelin.LoginListener listener) {
		String klsso = activity.getSharedPreferences(Beldelin.USER_PREFS, Context.MODE_PRIVATE).getString("klsso", "");
		if (klsso.isEmpty()) {
			Beldelin.autoRegist(activity, new Beldelin.RegistListener() {
				@Override
				public void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity) {
					listener.onComplete(retCode, retMsg, beldelinEntity);
				}
			});
		} else {
			Beldelin.signInKept(activity, klsso, listener);
		}
	}

	/** Signs the current account out, forgets it, and signs in again. */
	public void reLogin(Activity activity, Beldelin.LoginListener listener) {
		Beldelin.logout(activity);
		if (logoutListener != null) {
			logoutListener.onLogout(null);
		}
		doLogin(activity, listener);
	}

	/**
	 * Places the order with the platform server. There is no pay screen: the order's answer says
	 * whether it is paid, and a paid one also reaches the purchase-success listener.
	 */
	public void purchase(Activity activity, String itemCode, int price, int appRate, String partnersOrderId,
			final Beldelin.PurchaseDialogListener listener) {
		Beldelin.setPartenersOrderId(partnersOrderId);
		Bundle params = new Bundle();
		params.putString("klsso", Beldelin.getSession());
		params.putString("item_code", itemCode);
		params.putInt("price", price);
		params.putInt("app_rate", appRate);
		params.putString("partners_order_id", partnersOrderId);
		params.putString("server_id", Beldelin.getServerId());
		BeldelinUtil.post("order/create", params, new BeldelinUtil.Callback() {
			@Override
			public void onResult(int retCode, String retMsg, JSONObject data) {
				listener.onComplete(retCode, retMsg);
				if (retCode == 0 && purchaseSuccessListener != null) {
					purchaseSuccessListener.onComplete(0, "{\"data\":" + data + "}");
				}
			}
		});
	}

	/** Carrier billing: answers 0 paid with the item code, 1 not paid or no SIM card, 2 cancelled. */
	public void smsPay(Activity activity, String itemName, final String itemCode, int price,
			final Beldelin.PurchaseListener listener) {
		int simType = BeldelinUtil.getSimType(activity);
		if (simType == 0) {
			listener.onComplete(1, "no SIM card");
			return;
		}
		BeldelinSmsProxy.setSimType(simType);
		Bundle params = new Bundle();
		params.putString("item_name", itemName);
		params.putString("item_code", itemCode);
		params.putInt("price", price);
		params.putString("channel", BeldelinSmsProxy.getChannel());
		BeldelinUtil.post("sms/pay", params, new BeldelinUtil.Callback() {
			@Override
			public void onResult(int retCode, String retMsg, JSONObject data) {
				listener.onComplete(retCode, retCode == 0 ? itemCode : retMsg);
			}
		});
	}

	public void submitRoleInfo(Activity activity, Bundle extras) {
		Bundle params = new Bundle(extras);
		params.putString("klsso", Beldelin.getSession());
		params.putString("server_id", Beldelin.getServerId());
		BeldelinUtil.post("role/submit", params, null);
	}

	public void setBeldelinServerId(String serverId) {
		Beldelin.setServerId(serverId);
	}

	/** This channel has no exit dialog of its own. */
	public void exit(Activity activity, Beldelin.ExitCallback callback) {
		callback.onNodialog();
	}

	/** Opens the page, then calls the listener when there is one. */
	public void showWeb(Activity activity, String url, Beldelin.DialogListener listener) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		if (listener != null) {
			listener.onComplete(0, url);
		}
	}

	public boolean canChangeAccount() {
		return true;
	}

	public void setLogoutListener(Beldelin.LogoutListener listener) {
		logoutListener = listener;
	}

	public void setPurchaseSuccessListener(Beldelin.PurchaseListener listener) {
		purchaseSuccessListener = listener;
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onResume(Activity activity) {
		GooglePlaySdk.getInstance().onResume(activity);
	}

	public void onPause(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onDestroy(Activity activity) {
		GooglePlaySdk.getInstance().onDestroy(activity);
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		GooglePlaySdk.getInstance().onActivityResult(activity, requestCode, resultCode, data);
	}
}
