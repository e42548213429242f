/*
 * Bridges a game activity to the Beldelin platform SDK through static methods. Each request is
 * forwarded to BeldelinProxy, Beldelin or GoogleSdk, and results come back as On* calls on the
 * stored activity or as messages sent through SparkTools.UnitySendMessage. Init must be called
 * first, because every other method dereferences the activity it stores. Its init callback then
 * registers the logout and purchase-success listeners, applies a preset server id and calls
 * OnInit. The shared state is the activity, two lazily created login and register listeners, and a
 * Google authentication flag; connect callbacks set the flag, and Logout or a failed Google call
 * clears it.
 */
package com.beldelin.spark;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinServerListEntity;
import com.beldelin.platform.android.BeldelinSmsProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.google.GoogleSdk;
import com.beldelin.platform.android.google.MessagingService;
import com.beldelin.platform.widget.BeldelinDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SparkSDK
{

	/**
	 * When false, GoogleConnect, ForceGoogleConnect and GoogleFeature do nothing, so every
	 * achievement and leaderboard method becomes a no-op.
	 */
	public static boolean useGoogleFeature = false;
	/**
	 * Set by Init; every other method and callback dereferences it, so Init must run before any of
	 * them.
	 */
	private static SparkActivity mActivity = null;

	/**
	 * Becomes true after any successful connectGoogle callback. Logout clears it, and
	 * defaultCallback clears it on a nonzero code, so the next Google feature call connects again
	 * before running.
	 */
	private static boolean isGoogleAuthenticated = false;
	
	/**
	 * Created on first use and then reused, so Login and SwitchAccount share one instance.
	 */
	private static Beldelin.LoginListener mLoginListener = null;
	private static Beldelin.RegistListener mRegistListener = null;
	/**
	 * Assign before Init; it receives the raw init code and data before the Google connection and
	 * listener registration run.
	 */
	public static Beldelin.initCallback initOverCallback = null; // 在sdk初始化完成后触发
	/**
	 * Work that needs Google authentication; GoogleFeature runs it either at once or from the
	 * connect callback.
	 */
	interface GoogleFeatureAdapter{
		public void googleFeature();
	}
	// spark接口列表 Begin

	public static void Init(SparkActivity activity)
	{
		// Stored before InitSDK because the init callback and every later call read it.
		mActivity = activity;
		
		InitSDK();
	}

	public static void Login()
	{
		BeldelinProxy.getInstance().doLogin(mActivity, GetLoginListener());
	}


	public static void LoginWithPWD(String userName, String password) {
	}


	public static void LoginWithUUID()
	{
		// Automatic registration reports through the shared register listener, so a UUID login
		// ends in OnLoginComplete just like a password login.
		Beldelin.autoRegist(mActivity, GetRegistListener());
	}

	public static void SwitchAccount()
	{
		// Reuses the login listener, so a switched account is reported to the activity exactly
		// like a first login.
		BeldelinProxy.getInstance().reLogin(mActivity, GetLoginListener());
	}

	public static void Register(String userName, String password)
	{
		Beldelin.regist(mActivity, userName, password, GetRegistListener());
	}

	public static void BindAccount(String newUserName, String newPassword){
		// A bind reports through OnLoginComplete, so on success the activity receives
		// OnLoginSuccess with the bound account's entity.
		Beldelin.bind(mActivity, newUserName, newPassword, new Beldelin.BindListener() {
			@Override
			public void onComplete(int retCode, String retMsg, BeldelinEntity beldelinEntity) {
				OnLoginComplete(retCode,retMsg, beldelinEntity);
			}
		});
	}

	public static void Logout()
	{
		// The activity is told about the logout here directly. The Google flag is cleared so the
		// next Google feature connects again.
		Beldelin.logout(mActivity);
		mActivity.OnLogout();
		isGoogleAuthenticated = false;
	}

	@Deprecated
	public static void InitServer(String serverId)
	{
		// Delegates with an empty name; only the id is sent to the platform.
		InitServer(serverId, "");
	}

	public static void InitServer(String sId, String sName)
	{
		if(!SparkTools.IsNullOrEmpty(sName)) {
		}
		// The platform server id is set before the activity is notified, so OnInitServer sees the
		// server already selected.
		SetServerId(sId);
		mActivity.OnInitServer(sId);
	}

	public static boolean isCn() {
		// With the literal first, a null metadata value gives false instead of an exception.
		return "cn".equals(SparkTools.GetPackageMetaData("Beldelin.location"));
	}

	public static void Purchase(String iCode, String iName, int price, int appRate, String partnersOrderId)
	{
		// 渠道为buka时，支付物品名称为名称_编码
		String buyItemCode;
		// A non-empty resource string for the item code selects the first branch. Example: on
		// channel buka with iName "Gems" and iCode "gem_60", the result is "Gems_gem_60"; with no
		// resource, a cn build gets "Gems" and any other build gets "gem_60".
		String keyItemName = BeldelinUtil.getResourcesString(mActivity,iCode);
		if (!SparkTools.IsNullOrEmpty(keyItemName)) {
			if (SparkTools.GetPackageMetaData("Beldelin.channel").equals("buka")) {
				buyItemCode = iName + "_" + iCode;
			} else {
				buyItemCode = iCode;
			}
		} else {
			if (isCn()) {
				buyItemCode = iName;
			} else {
				buyItemCode = iCode;
			}
		}

		BeldelinUtil.logd("SparkSDK", String.format("Purchase (itemName:%s, price:%d, appRate:%d, partnersOrderId:%s), purchaseArg:%s", iName, price, appRate, partnersOrderId, buyItemCode));


		BeldelinProxy.getInstance().purchase(mActivity, buyItemCode, price, appRate, partnersOrderId, new Beldelin.PurchaseDialogListener()
				{

					@Override
					public void onComplete(int retCode, String retMsg)
					{
						// The partnersOrderId passed to Purchase is echoed back, so the activity
						// can match the callback to its request.
						if (retCode == 0)
						{
							mActivity.OnPurchaseComplete(partnersOrderId);
						}
						// 仅cn版本上报充值失败，其它版本一律视为完成
						else if (SparkTools.GetPackageMetaData("Beldelin.location").equals("cn"))
						{
							mActivity.OnPurchaseError(retCode, retMsg, partnersOrderId);
						}
						else
						{
							mActivity.OnPurchaseComplete(partnersOrderId);
						}
					}
				});
	}
	/**
	 * 短代支付.
	 */
	public static void SMSPay(String smspayItemName, String smspayItemCode, int price) {


		BeldelinUtil.logd("SparkSDK", String.format("SMSPay (itemName:%s, itemCode:%s, price:%d)", smspayItemName,smspayItemCode,price));
		BeldelinProxy.getInstance().smsPay(mActivity,smspayItemName,smspayItemCode, price, new Beldelin.PurchaseListener() {
			@Override
			public void onComplete(int retCode, String retMsgOrItemCode) {
				// 0 is success, 1 is failure and 2 is cancel; any other code produces no activity
				// callback.
				if(retCode == 0) {
					mActivity.OnSMSPaySuccess(retMsgOrItemCode, BeldelinSmsProxy.getChannel());
				} else if (retCode == 1) {
					mActivity.OnSMSPayError(retCode,retMsgOrItemCode);//失败
				}  else if (retCode == 2) {
					mActivity.OnSMSPayCancel();  //取消
				}
			}
		});


	}

	public static void SubmitRoleInfo(String submitType, String roleId, String roleName, String roleLevel,
									  long ctime, HashMap<String, String> extras){

		// The fixed keys are written first, so an extras entry with the same key replaces them.
		// For example, extras {"roleLevel":"10"} overrides the roleLevel argument.
		Bundle bundle = new Bundle();
		bundle.putString("submitType",submitType);
		bundle.putString("roleId",roleId);
		bundle.putString("roleName",roleName);
		bundle.putString("roleLevel",roleLevel);
		bundle.putLong("roleCTime",ctime);


		// Null or empty extras add nothing beyond the five fixed keys.
		if (extras != null && !extras.isEmpty()){
			for (Map.Entry<String, String> entry : extras.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}

		BeldelinProxy.getInstance().submitRoleInfo(mActivity, bundle);
	}

	/**
	 * 设置区服ID
	 *
	 * @param serverId
	 */
	private static void SetServerId(String serverId)
	{
		BeldelinProxy.getInstance().setBeldelinServerId(serverId);
	}

	public static void Exit(final String title, final String message, final String txtOk, final String txtCancel, final boolean useCustomExitUI)
	{
		// The platform decides whether it shows its own exit prompt. onComplete means that prompt
		// confirmed the exit; onNodialog hands the decision to the game.
		BeldelinProxy.getInstance().exit(mActivity, new Beldelin.ExitCallback()
		{
			@Override
			public void onComplete()
			{
				mActivity.OnExit();
			}

			// 渠道没有退出弹窗时，由游戏自行处理
			@Override
			public void onNodialog()
			{
				// All four strings must be non-null because isEmpty is called on each; an empty
				// string falls back to the Chinese default text. The cancel button has no
				// listener, so it only dismisses the dialog.
				if (!useCustomExitUI)
				{
					BeldelinDialog exitDialog = new BeldelinDialog(mActivity);
					exitDialog.setTitle(title.isEmpty() ? "退出游戏" : title);
					exitDialog.setMessage(message.isEmpty() ? "确定退出游戏？" : message);
					exitDialog.setNegativeButton(txtCancel.isEmpty() ? "取消" : txtCancel, null);
					exitDialog.setPositiveButton(txtOk.isEmpty() ? "确定" : txtOk, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mActivity.OnExit();
						}
					});
					exitDialog.show();
				}
				else
				{
					// With custom UI the Unity side receives OnApplicationExit and must show its
					// own prompt.
					SparkTools.UnitySendMessage("OnApplicationExit");
				}
			}
		});
	}

	public static void OpenURL(String url)
	{
		BeldelinProxy.getInstance().showWeb(mActivity, url, new Beldelin.DialogListener()
		{
			@Override
			public void onComplete(int retCode, String retMsg)
			{

				// retCode is not inspected; closing the page in any way reports OnCloseWebView.
				mActivity.OnCloseWebView();
			}
		});
	}

	/**
	 * 获取服务器列表，并将JSON格式的结果回传给Activity
	 */
	public static void GetServerList()
	{
		// Only the raw JSON string is passed on; the parsed entity list in the callback goes
		// unused.
		Beldelin.getServerList(mActivity, new Beldelin.GetServerListListener() {
			@Override
			public void onComplete(int retCode, String retMsg, ArrayList<BeldelinServerListEntity> serverList, String serverListJson) {

				BeldelinUtil.logd("SparkSDK", String.format("GetServerList (list:%s)", serverListJson));
				mActivity.OnGetServerList(serverListJson);
			}
		},true);

	}

	/**
	 * 获取防沉迷剩余时间
	 */
	public static int GetIndulgeTime(){

		return Beldelin.getIndulgeTime();
	}

	/**
	 * 获取设备唯一的UUID。
	 */
	public static String GetOpenUUID(){

		return Beldelin.getOpenUDID(mActivity);
	}

	public static int GetSimCardType(){

		return BeldelinUtil.getSimType(mActivity);
	}

	public static void SetRemoteMessageEnabled(boolean value)
	{
		BeldelinUtil.logd("SparkSDK", "setIsReceiverMsg："+value);
		MessagingService.setIsReceiverMsg(value);
	}

	public static int HasSimCard() {

		// Collapses the SIM type into a flag: type 0 gives 0, any other value gives 1.
		return BeldelinUtil.getSimType(mActivity) == 0 ? 0 : 1;
	}

	public static boolean HasUserCenter() {

		String channel = SparkTools.GetPackageMetaData("Beldelin.channel");
		String useUserCenter = SparkTools.GetPackageMetaData("Beldelin.useUserCenter");

		Log.d("SparkSDK", "HasUserCenter:"+useUserCenter);

		// True if the channel is "beldelin", the SDK location contains "world", or useUserCenter
		// equals "true" in any case. Example: channel "xyz", location "cn" and useUserCenter
		// "TRUE" give true.
		return channel.equals("beldelin") || Beldelin.getLocation().contains("world") || (!useUserCenter.isEmpty() && useUserCenter.equalsIgnoreCase("true"));

	}

	public static boolean ShowUserCenter()
	{
		if (HasUserCenter())
		{
			BeldelinUtil.logd("SparkSDK", "ShowUserCenter");
			// The dialog is shown on the UI thread, and the method returns true at once, before
			// the user center appears.
			mActivity.runOnUiThread(new Runnable()
			{
				
				public void run()
				{
					Beldelin.showUserCenter(mActivity,new Beldelin.DialogListener()
					{
						
						public void onComplete(int retCode, String retMsg)
						{
							BeldelinUtil.logd("SparkSDK", String.format("ShowUserCenter (code:%d, msg:%s)", retCode, retMsg));
						}
					});
				}
			});
			return true;
		}
		else
		{
			BeldelinUtil.logd("SparkSDK", String.format("渠道 (%s) 没有客服中心功能，请屏蔽该入口", SparkTools.GetPackageMetaData("Beldelin.channel")));
			return false;
		}
		
	}
	
	
	
	public static Beldelin.LoginListener GetLoginListener()
	{
		if (mLoginListener == null)
		{
			mLoginListener = new Beldelin.LoginListener()
			{
				@Override
				public void onComplete(final int retCode, final String retMsg, final BeldelinEntity beldelinEntity)
				{
          OnLoginComplete(retCode,retMsg,beldelinEntity);
				}
			};
		}
		return mLoginListener;
	}

	public static Beldelin.RegistListener GetRegistListener()
	{
		if (mRegistListener == null)
		{
			mRegistListener = new Beldelin.RegistListener()
			{
				@Override
				public void onComplete(final int retCode, final String retMsg, final BeldelinEntity beldelinEntity)
				{
					OnLoginComplete(retCode, retMsg,beldelinEntity);
				}
			};
		}
		return mRegistListener;
	}

	/**
	 * Shared result handler for Login, SwitchAccount, LoginWithUUID, Register and BindAccount.
	 * Code 0 passes the entity's session, user and new-user fields to OnLoginSuccess; any other
	 * code shows an optional toast and calls OnLoginError.
	 */
	public static void OnLoginComplete(int retCode,String retMsg,BeldelinEntity beldelinEntity) {
		if (retCode == 0)
		{
			// 如果用户登录成功
			mActivity.OnLoginSuccess(beldelinEntity.getKLSSO(),beldelinEntity.getKLPERSON(),beldelinEntity.getUname(),beldelinEntity.getUserId(),beldelinEntity.getIsNewUser());
		}
		else
		{
			// 如果用户登录失败
			if (Boolean.valueOf(SparkTools.GetPackageMetaData("Spark.showLoginErrorToast")))
				BeldelinToastUtil.showMessage(mActivity, retMsg);
			mActivity.OnLoginError(retCode, retMsg);
		}
	}

	/*
	 * 以下接口用于获取系统地区和语言，并修改SDK的地区和语言
	 */
	// 获取系统地区
	public static String GetSystemLocation()
	{
		return Beldelin.getSystemLocation(mActivity);
		
	}
	// 设置SDK地区，仅world版本生效
	public static void SetSDKLocation(String location)
	{
		if( SparkTools.GetPackageMetaData("Beldelin.location").equals("world")) {
			Beldelin.setLocation(location);
		}
	}
	// 获取SDK地区
	public static String GetSDKLocation()
	{
		return Beldelin.getLocation();

	}
	// 获取系统语言
	public static String GetSystemLang()
	{
		return Beldelin.getSystemLang(mActivity);
	}
	// 设置SDK语言
	public static void SetSDKLang(String lang)
	{
		
		Beldelin.setLang(lang);
	}
	// 获取SDK语言
	public static String GetSDKLang()
	{
		return Beldelin.getLang();
	}

	public static void InitSDK()
	{
		BeldelinProxy.getInstance().init(mActivity, new Beldelin.initCallback()
				{
					@Override
					public void onComplete(int retCode, Object retData)
					{
						
						// The hook runs first, then the Google connection, the listeners, the
						// preset server id and finally OnInit; none of these steps depends on
						// retCode.
						if (initOverCallback != null)
						{
							initOverCallback.onComplete(retCode, retData);
						}
						
						GoogleConnect(); // 连接Google play api 服务

						// 设置登出回调
						BeldelinProxy.getInstance().setLogoutListener(new Beldelin.LogoutListener()
						{
							@Override
							
							public void onLogout(Object arg0)
							{
								mActivity.OnLogout();
							}
						});
						// 设置充值成功监听
						BeldelinProxy.getInstance().setPurchaseSuccessListener(new Beldelin.PurchaseListener()
						{
							@Override
							
							public void onComplete(int retCode, String retMsg)
							{
								if (retCode == 0){
									try {
										JSONObject jsonObj = BeldelinUtil.parseJson(retMsg);
										JSONObject payData = jsonObj.getJSONObject("data");
										String payAmount = payData.getString("pay_amount");
										String payCoins = payData.getString("pay_coins");
										// pay_amount不为空时通知充值成功
										if (! SparkTools.IsNullOrEmpty(payAmount)) {
											mActivity.OnPurchaseSuccess(payAmount);
										}

										BeldelinUtil.logd("PurchaseSuccess", jsonObj + "|" + payData + "|" + payAmount + "|" + payCoins);
									} catch (JSONException e){

									}

								}
							}
						});
                        
                                                // Applied before OnInit, so a server id preset in
                                                // the manifest is active once the activity is told
                                                // init finished.
                                                String serverId = SparkTools.GetPackageMetaData("Beldelin.serverId");
                                                if(!SparkTools.IsNullOrEmpty(serverId)) {
                                                        SetServerId(serverId);
                                                }
                                                mActivity.OnInit();

					}
				}
				);
	}

	/**
	 * Differs from ForceGoogleConnect only in the boolean passed to connectGoogle and in the Unity
	 * message sent on failure.
	 */
	public static void GoogleConnect(){
		if(useGoogleFeature){
			GoogleSdk.connectGoogle(mActivity, true, new GoogleSdk.Callback() {
                @Override
                public void onComplete(int retCode, String retMsg) {
                    BeldelinUtil.logd("beldelin.googleSdk.connectGoogle","retCode:"+retCode+"|retMsg:"+retMsg);
                    if(retCode==0){
                        isGoogleAuthenticated = true;
                    }else {
                        SparkTools.UnitySendMessage("OnGoogleConnectFail", "retCode", retCode, "retMsg", retMsg);
                    }
                }
            });
		}
	}

	public static void ForceGoogleConnect(){
		if(useGoogleFeature){
			GoogleSdk.connectGoogle(mActivity, false, new GoogleSdk.Callback() {
                @Override
                public void onComplete(int retCode, String retMsg) {
                    BeldelinUtil.logd("beldelin.googleSdk.connectGoogle","retCode:"+retCode+"|retMsg:"+retMsg);
                    if(retCode==0){
                        isGoogleAuthenticated = true;
                    }else {
                        SparkTools.UnitySendMessage("OnForceGoogleConnectFail", "retCode", retCode, "retMsg", retMsg);
                    }
                }
            });
		}
	}

	/**
	 * When already authenticated, the callback runs synchronously. Otherwise a connect is
	 * attempted, and the callback runs only on success. A failed connect sends a Unity message
	 * only when a callback was given.
	 */
	public static void GoogleFeature(final GoogleFeatureAdapter callBack){
		if(useGoogleFeature){
			if(isGoogleAuthenticated){
				if(callBack!=null) {
					callBack.googleFeature();
				}
			}else {
				GoogleSdk.connectGoogle(mActivity, false, new GoogleSdk.Callback() {
					@Override
					public void onComplete(int retCode, String retMsg) {
						BeldelinUtil.logd("beldelin.googleSdk.connectGoogle","retCode:"+retCode+"|retMsg:"+retMsg);
						if (retCode == 0) {
							isGoogleAuthenticated = true;
							if(callBack!=null) {
								callBack.googleFeature();
							}
						} else if(callBack!=null){
							SparkTools.UnitySendMessage("ConnectGooglePlay Error", "ret", retCode, "retMsg", retMsg);
						}
					}
				});
			}
		}
	}

	// Google Feature

	/**
	 * 用于显示玩家的所有成就。
	 */
	public static void ShowAchievements( ) {
		GoogleFeature(new GoogleFeatureAdapter() {
			@Override
			public void googleFeature() {
				GoogleSdk.showAchievements(mActivity);
			}
		});
	}

	/**
	 * 用于增加指定成就所完成的步数。
	 * 
	 * @param achievementId
	 * @param numSteps
	 */
	public static void IncrementAchievements(final String achievementId,
			final int numSteps) {
		GoogleFeature(new GoogleFeatureAdapter() {
			@Override
			public void googleFeature() {
				// defaultCallback clears the authentication flag if this call fails, so the next
				// feature call connects again.
				GoogleSdk.incrementAchievements(mActivity, achievementId, numSteps, defaultCallback);
			}
		});
	}

	/**
	 * 用于解锁指定的成就。
	 * 
	 * @param achievementId
	 */
	public static void UnlockAchievements(final String achievementId) {
		GoogleFeature(new GoogleFeatureAdapter() {
			@Override
			public void googleFeature() {
				GoogleSdk.unlockAchievements(mActivity, achievementId, defaultCallback);
			}
		});
	}

	/**
	 * 用于显示指定的排行榜。
	 * 
	 * @param leaderboardId
	 */
	public static void ShowLeaderboards(String leaderboardId) {
		GoogleFeature(new GoogleFeatureAdapter() {
			@Override
			public void googleFeature() {
				GoogleSdk.showLeaderboards(mActivity, leaderboardId);
			}
		});
	}

	/**
	 * 用于提交当前分数到排行榜上。
	 * 
	 * @param leaderboardId
	 * @param score
	 */
	public static void SubmitScore(String leaderboardId, final int score) {
		GoogleFeature(new GoogleFeatureAdapter() {
			@Override
			public void googleFeature() {
				GoogleSdk.submitScore(mActivity, leaderboardId, score, defaultCallback);
			}
		});
	}

	// 调用失败时重置Google认证状态
	static GoogleSdk.Callback defaultCallback = new GoogleSdk.Callback(){
        @Override
        public void onComplete(int retCode, String retMsg) {
            if(retCode!=0){
                isGoogleAuthenticated = false;
            }
        }
    };

	// 获取第三方数据
	public static String GetThirdPartyData() {

		// Reads the third-party data from the current user entity held by the platform.
		return Beldelin.getUserEntity().getThirdPartyData();

	}

}
