/*
 * Keeps the platform account calls and the state they share in static fields. Each sign-in call
 * (guest, register, bind and kept session) builds a Bundle and goes through signIn, which posts it
 * with BeldelinUtil.post. When the answer's retCode is 0, signIn stores the account in memory and
 * saves its klsso session to the "BeldelinUser" preferences. Later calls read that session through
 * getSession, and logout clears both copies. Listeners are called on the main thread, because post
 * hands every answer there.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The platform SDK's account calls and the state it keeps: the signed-in account, location,
 * language, server id and the last partners order id.
 */
public class Beldelin {

	/**
	 * beldelinEntity is null unless retCode is 0, since signIn builds an entity only on success.
	 */
	public interface LoginListener {
		void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity);
	}

	public interface RegistListener {
		void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity);
	}

	public interface BindListener {
		void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity);
	}

	public interface DialogListener {
		void onComplete(int retCode, String retMsg);
	}

	public interface PurchaseDialogListener {
		void onComplete(int retCode, String retMsg);
	}

	public interface PurchaseListener {
		void onComplete(int retCode, String retMsg);
	}

	/**
	 * When the answer has no "list" array, serverList is empty and serverListJson is "[]".
	 */
	public interface GetServerListListener {
		void onComplete(int retCode, String retMsg, ArrayList<BeldelinServerListEntity> serverList, String serverListJson);
	}

	public interface LogoutListener {
		void onLogout(Object arg0);
	}

	public interface ExitCallback {
		void onComplete();

		void onNodialog();
	}

	public interface initCallback {
		void onComplete(int retCode, Object retData);
	}

	/** The preferences file that keeps the signed-in account. */
	static final String USER_PREFS = "BeldelinUser";

	/**
	 * Only signIn sets this, and only on retCode 0. logout clears it. Null means nobody is signed
	 * in, and getSession then gives "".
	 */
	private static BeldelinEntity userEntity = null;
	private static String location = null;
	private static String lang = null;
	/**
	 * Starts as "" rather than null, so requests that send server_id carry an empty value until
	 * setServerId is called.
	 */
	private static String serverId = "";
	private static String partenersOrderId = "";

	public static void autoRegist(Activity activity, final RegistListener listener) {
		Bundle params = new Bundle();
		// The device value is the id that getOpenUDID keeps in preferences, so repeated guest
		// sign-ins on one install send the same value.
		params.putString("device", getOpenUDID(activity));
		signIn(activity, "user/guest", params, new LoginListener() {
			@Override
			public void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity) {
				listener.onComplete(retCode, retMsg, beldelinEntity);
			}
		});
	}

	public static void regist(Activity activity, String uname, String pwd, final RegistListener listener) {
		Bundle params = new Bundle();
		params.putString("uname", uname);
		params.putString("pwd", pwd);
		signIn(activity, "user/regist", params, new LoginListener() {
			@Override
			public void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity) {
				listener.onComplete(retCode, retMsg, beldelinEntity);
			}
		});
	}

	/** Binds the signed-in guest to a name and password. */
	public static void bind(Activity activity, String uname, String pwd, final BindListener listener) {
		Bundle params = new Bundle();
		// With nobody signed in, klsso is "" and the request is still sent, so the server decides
		// what to answer.
		params.putString("klsso", getSession());
		params.putString("uname", uname);
		params.putString("pwd", pwd);
		signIn(activity, "user/bind", params, new LoginListener() {
			@Override
			public void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity) {
				listener.onComplete(retCode, retMsg, beldelinEntity);
			}
		});
	}

	/** Signs in by the session kept from the last sign-in. */
	static void signInKept(Context context, String klsso, LoginListener listener) {
		Bundle params = new Bundle();
		params.putString("klsso", klsso);
		signIn(context, "user/login", params, listener);
	}

	/** Keeps the account that a successful answer brings, then tells the listener. */
	static void signIn(final Context context, String path, Bundle params, final LoginListener listener) {
		BeldelinUtil.post(path, params, new BeldelinUtil.Callback() {
			@Override
			public void onResult(int retCode, String retMsg, JSONObject data) {
				// The kept account is set in memory and in preferences before the listener runs,
				// so the listener can already read getUserEntity. On failure the previously kept
				// account is left untouched.
				BeldelinEntity entity = null;
				if (retCode == 0) {
					entity = new BeldelinEntity(data);
					userEntity = entity;
					// BeldelinProxy.doLogin reads this saved klsso to choose between signInKept
					// and a new guest sign-in.
					BeldelinUtil.savePrefs(context, USER_PREFS, "klsso", entity.getKLSSO());
				}
				listener.onComplete(retCode, retMsg, entity);
			}
		});
	}

	/** Forgets the signed-in account. */
	public static void logout(Context context) {
		userEntity = null;
		// Only klsso is removed, so the openudid kept in the same file survives logout.
		context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit().remove("klsso").apply();
	}

	/** The signed-in account's session, "" when nobody is signed in. */
	static String getSession() {
		return userEntity == null ? "" : userEntity.getKLSSO();
	}

	public static BeldelinEntity getUserEntity() {
		return userEntity;
	}

	public static void getServerList(Activity activity, final GetServerListListener listener, boolean refresh) {
		BeldelinUtil.post("server/list", new Bundle(), new BeldelinUtil.Callback() {
			@Override
			public void onResult(int retCode, String retMsg, JSONObject data) {
				ArrayList<BeldelinServerListEntity> list = new ArrayList<BeldelinServerListEntity>();
				// When the server can't be reached, post passes an empty JSONObject, so this gives
				// an empty list and "[]" instead of throwing.
				JSONArray servers = data.optJSONArray("list");
				for (int i = 0; servers != null && i < servers.length(); i++) {
					list.add(new BeldelinServerListEntity(servers.optJSONObject(i)));
				}
				listener.onComplete(retCode, retMsg, list, servers == null ? "[]" : servers.toString());
			}
		});
	}

	/** Asks the server to send a code to the phone number. */
	public static void getMobileCode(Activity activity, String mobile, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("klsso", getSession());
		params.putString("mobile", mobile);
		BeldelinUtil.post("mobile/code", params, dialogCallback(listener));
	}

	public static void bindMobilephone(String mobile, String code, final DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("klsso", getSession());
		params.putString("mobile", mobile);
		params.putString("code", code);
		BeldelinUtil.post("mobile/bind", params, new BeldelinUtil.Callback() {
			@Override
			public void onResult(int retCode, String retMsg, JSONObject data) {
				// The mobile is updated only if someone is still signed in when the answer
				// arrives. It is copied from the answer's data object.
				if (retCode == 0 && userEntity != null) {
					userEntity.setMobile(data.optString("mobile"));
				}
				listener.onComplete(retCode, retMsg);
			}
		});
	}

	/**
	 * Wraps a DialogListener for post and drops the answer's data, so only retCode and retMsg
	 * reach the caller.
	 */
	static BeldelinUtil.Callback dialogCallback(final DialogListener listener) {
		return new BeldelinUtil.Callback() {
			@Override
			public void onResult(int retCode, String retMsg, JSONObject data) {
				listener.onComplete(retCode, retMsg);
			}
		};
	}

	/** Opens the user center page, then calls the listener when there is one. */
	public static void showUserCenter(Activity activity, DialogListener listener) {
		// The page is the "url" setting with "usercenter" appended directly, with no separator
		// added.
		BeldelinProxy.getInstance().showWeb(activity, BeldelinConf.getParam("url") + "usercenter", listener);
	}

	/** Remaining play time under anti-addiction rules, -1 when none applies or nobody is signed in. */
	public static int getIndulgeTime() {
		return userEntity == null ? -1 : userEntity.getIndulgeTime();
	}

	/** A device id that stays the same across calls. */
	public static String getOpenUDID(Context context) {
		// The id lives in the same preferences file as klsso. A new random UUID is made only when
		// none is stored yet.
		SharedPreferences prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
		String udid = prefs.getString("openudid", "");
		if (udid.isEmpty()) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("openudid", udid).apply();
		}
		return udid;
	}

	public static String getPartenersOrderId() {
		return partenersOrderId;
	}

	static void setPartenersOrderId(String orderId) {
		partenersOrderId = orderId;
	}

	public static String getProductId() {
		return BeldelinConf.getParam("productId");
	}

	static String getServerId() {
		return serverId;
	}

	static void setServerId(String id) {
		serverId = id;
	}

	public static void setLocation(String loc) {
		location = loc;
	}

	/** The location set, else the manifest's. */
	public static String getLocation() {
		// Passing null to setLocation restores this fallback. An unset manifest value gives "".
		return location != null ? location : BeldelinConf.getParam("location");
	}

	public static void setLang(String language) {
		lang = language;
	}

	/** The language set, else the device's. */
	public static String getLang() {
		// Passing null to setLang brings back the device default locale's language.
		return lang != null ? lang : Locale.getDefault().getLanguage();
	}

	public static String getSystemLang(Context context) {
		// Uses the first locale in the resource configuration, which can differ from the default
		// Locale that getLang falls back to.
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	public static String getSystemLocation(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0).getCountry();
	}
}
