/*
 * Turns each SDK callback into a message to the game. Every On* method passes its own name and its
 * arguments, as alternating key and value pairs, to SparkTools.UnitySendMessage. That helper
 * stores every value as a string, so a boolean or int arrives as text. For example, isNewUser true
 * arrives as "isNewUser":"true", and retCode 3 as "retCode":"3".
 */
package com.beldelin.spark;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity that SparkSDK.Init takes: each callback tells the game through
 * SparkTools.UnitySendMessage.
 */
public class SparkActivity extends UnityPlayerActivity
{
	/**
	 * Protected and set to this same instance when the activity is created, so subclasses can
	 * reach the activity through it.
	 */
	protected SparkActivity mActivity = this;

	public void OnInit()
	{
		SparkTools.UnitySendMessage("OnInit");
	}

	/**
	 * The keys run in argument order; a callback with no arguments sends the empty object {}.
	 */
	public void OnLoginSuccess(String klsso, String klperson, String uname, String userId, boolean isNewUser)
	{
		SparkTools.UnitySendMessage("OnLoginSuccess", "klsso", klsso, "klperson", klperson, "uname", uname,
				"userId", userId, "isNewUser", isNewUser);
	}

	public void OnLoginError(int retCode, String retMsg)
	{
		SparkTools.UnitySendMessage("OnLoginError", "retCode", retCode, "retMsg", retMsg);
	}

	public void OnLogout()
	{
		SparkTools.UnitySendMessage("OnLogout");
	}

	public void OnInitServer(String serverId)
	{
		SparkTools.UnitySendMessage("OnInitServer", "serverId", serverId);
	}

	public void OnPurchaseComplete(String orderId)
	{
		SparkTools.UnitySendMessage("OnPurchaseComplete", "orderId", orderId);
	}

	/**
	 * The order id comes after the error, so the game can match a failure to its order.
	 */
	public void OnPurchaseError(int retCode, String retMsg, String orderId)
	{
		SparkTools.UnitySendMessage("OnPurchaseError", "retCode", retCode, "retMsg", retMsg, "orderId", orderId);
	}

	public void OnPurchaseSuccess(String amount)
	{
		SparkTools.UnitySendMessage("OnPurchaseSuccess", "amount", amount);
	}

	public void OnSMSPaySuccess(String itemCode, String channel)
	{
		SparkTools.UnitySendMessage("OnSMSPaySuccess", "itemCode", itemCode, "channel", channel);
	}

	public void OnSMSPayError(int retCode, String retMsg)
	{
		SparkTools.UnitySendMessage("OnSMSPayError", "retCode", retCode, "retMsg", retMsg);
	}

	public void OnSMSPayCancel()
	{
		SparkTools.UnitySendMessage("OnSMSPayCancel");
	}

	public void OnExit()
	{
		SparkTools.UnitySendMessage("OnExit");
	}

	public void OnCloseWebView()
	{
		SparkTools.UnitySendMessage("OnCloseWebView");
	}

	public void OnGetServerList(String serverListJson)
	{
		// Sent under the key serverList, and the JSON text goes in as one string value, so its
		// quotes arrive escaped inside the message.
		SparkTools.UnitySendMessage("OnGetServerList", "serverList", serverListJson);
	}
}
