/*
 * Hosts the game's native player inside an Android activity and exposes public methods that the
 * game calls for platform services: login, account and phone binding, achievements, in-app
 * purchase promotions and consumption, support chat, permissions and screen queries. Startup in
 * onCreate runs in a fixed order: a flag is set, then the base activity is created, then a splash
 * is laid over the player, then fullscreen or immersive mode is applied, then the SDKs are
 * initialised. Asynchronous results come back through listeners and are forwarded to the game with
 * SparkTools.UnitySendMessage. mHasNavBar is decided once at startup and read again on every focus
 * change.
 */
package game;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.excelliance.lebian.LebianSdk;
import com.obsalia.bleach.global.R;
import com.beldelin.kchat.KChat;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.google.GooglePlaySdk;
import com.beldelin.platform.android.google.Purchase;
import com.beldelin.spark.SparkSDK;
import com.beldelin.spark.SparkTools;
import com.beldelin.spark.platform.BeldelinActivity;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import pub.devrel.easypermissions.EasyPermissions;


/**
 * Implements EasyPermissions.PermissionCallbacks so that the library can report grant or denial
 * results back to this activity after onRequestPermissionsResult forwards them.
 */
public class BleachActivity extends BeldelinActivity implements EasyPermissions.PermissionCallbacks{

	/**
	 * Set only by SetFullScreen. When true, immersive hiding is applied again each time the window
	 * regains focus; when false, the plain FLAG_FULLSCREEN window flag is used instead.
	 */
	private boolean mHasNavBar = false;

	/**
	 * Non-null from CreateSplashView until the posted removal in HideSplashView runs.
	 */
	protected ImageView mSplashView;

	/**
	 * Loads the native library when the activity object is constructed, so it is already in place
	 * before onCreate and the base class start.
	 */
	public BleachActivity() {
        System.loadLibrary("aurora");
	}

	protected void onCreate(Bundle savedInstanceState) {
        OutputCurTime("obb test before onCreate");
	    // Set before super.onCreate, so anything that reads it while the base activity is being
	    // created sees true.
	    SparkSDK.useGoogleFeature = true;
	    super.onCreate(savedInstanceState);
	    // The Unity view exists now; the splash covers it until Unity calls HideSplashView.
	    CreateSplashView();
	    SetFullScreen();

		// The location is set before SparkSDK.Init; SetLocation later repeats the same
		// set-then-Init order.
		Beldelin.setLocation("world-eu");

	    SparkSDK.Init(this);
		ELvaChatServiceSdk.init(this,"YOUR_AIHELP_APP_KEY","YOUR_AIHELP_DOMAIN","YOUR_AIHELP_APP_ID");
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
	}

	protected void CreateSplashView()
	{
		Log.i("CreateSplashView","CreateSplashView");
		mSplashView = new ImageView(this);
		mSplashView.setBackgroundResource( R.drawable.first_splash);
		// The splash is added as a child of the player view and stays on top of it until
		// HideSplashView removes it.
		mUnityPlayer.addView(mSplashView);
	}

	public void HideSplashView()
	{
		Log.i("HideSplashView","HideSplashView");
		// The caller may be on a thread other than the UI thread. Android views may only be
		// changed on the thread that owns them, so the removal is posted to the main looper
		// instead of being run directly.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
            @Override
            public void run() {
    			mUnityPlayer.removeView(mSplashView);
    			mSplashView = null;
            }

        });
	}

   protected void OutputCurTime(String info)
   {
        // A new formatter is built on every call. The formatted wall-clock time is logged at debug
        // level, with the info argument used as the log tag.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        Log.d(info, str);
   }

	public void SetLang(String lang)
	{
		Beldelin.setLang(lang);
	}

    public void InitChat(String roleId) {
        KChat.init(getApplicationContext(), roleId);
    }

	/**
	 * Immersive flags can be cleared while the activity is in the background or a dialog has
	 * focus, so they are applied again whenever focus changes.
	 */
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		if (mHasNavBar) {
			HideSystemUI();
		}
	}

	private void SetFullScreen(){
		// Immersive mode is chosen only when a navigation bar is detected on API 17 or newer. On
		// API 19 and newer that is enough. On API 17–18 it also needs Build.MODEL to contain the
		// given substring. For example, an API 16 device or an API 21 device without a bar falls
		// through to FLAG_FULLSCREEN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && HasNavBar()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				mHasNavBar = true;
			}else if (Build.MODEL.indexOf("HUAWEI") >= 0){
				mHasNavBar = true;
			}
		}

		if (mHasNavBar){
			HideSystemUI();
		}else{
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void HideSystemUI(){
		// 如果还现实虚拟按键，就把虚拟按键隐藏起来
		HideNavBar();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener(){
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
					// Note that system bars will only be "visible" if none of the
					// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						// The system clears HIDE_NAVIGATION as soon as the user touches the
						// screen, so without this the bar would stay visible after the first
						// touch.
						HideNavBar();
					}
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void HideNavBar(){
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		// 如果还现实虚拟按键，就把虚拟按键隐藏起来
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    {
	        // The LAYOUT_* flags lay the content out as if the bars were absent. This keeps the
	        // player's size fixed when the bars show or hide.
	        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	            | View.SYSTEM_UI_FLAG_FULLSCREEN;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	            // With STICKY on API 19 and newer, a swipe reveals the bars only briefly and they
	            // hide again by themselves, without a visibility change clearing the flags.
	            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        }
	        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	    }
	}

	/**
	 * Decides in three steps and stops at the first one that gives an answer: a system property
	 * read through reflection, then the framework's config_showNavigationBar resource, then the
	 * presence of hardware keys.
	 */
	private boolean HasNavBar(){
		int hasNavBar = -1;       //-1表示不确定, 0表示没有, 1表示有

		// qemu.hw.mainkeys: "1" 表示有实体按键（没有虚拟按键），"0" 表示有虚拟按键
		try {
			// SystemProperties is a hidden class, so it is reached by reflection. Any failure,
			// such as a missing class or method or an invoke error, is ignored and leaves
			// hasNavBar at -1, so the resource check runs next.
			Class<?> sysPropClass = Class.forName("android.os.SystemProperties");
			Method getMethod = sysPropClass.getMethod("get", String.class);
			String mainkeys = (String)getMethod.invoke(sysPropClass, "qemu.hw.mainkeys");

			if ("1".equals(mainkeys))
				hasNavBar = 0;
			else if ("0".equals(mainkeys))
				hasNavBar = 1;
		} catch (Exception e) {
		}

		// Only the values "1" and "0" give a definite answer. A null, empty or other value
		// continues to the resource lookup.
		if  (hasNavBar >= 0)
			return hasNavBar > 0;

		Resources resources = getResources();
		// getIdentifier returns 0 when the resource does not exist, and that is why the check is
		// id > 0.
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			return resources.getBoolean(id);
		} else {  // Check for keys
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			// A bar is assumed whenever either key is missing. For example, a device with a
			// hardware back key but no home key returns true.
			return !hasHomeKey || !hasBackKey;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void OnExit()
	{
		// Leaves the shutdown work to the game by sending it OnApplicationExit.
		SparkTools.UnitySendMessage("OnApplicationExit");
	}

	public void LoginWithQQ() {
	}

	public void LoginWithWX() {
	}

	public void LoginWithQQ2(){
	}

	public void LogoutQQ(){
	}

	public void LoginWithWX2(){
	}

	public void LogoutWX(){
	}

    public int GetIndulgeTime() {
       return Beldelin.getIndulgeTime();
    }

    public void ShowKLUserCenter() {
        // Opens the user center with this activity and a null listener, so its result is not
        // reported back.
        Beldelin.showUserCenter(this, null);
    }

    public boolean CanChangeAccount(){
		  return BeldelinProxy.getInstance().canChangeAccount();
    }

	public boolean HasRecordPermission()
	{
		// Permission is tested by actually opening the microphone at 44100 Hz, stereo, 16-bit PCM,
		// using the smallest buffer the device reports for that format.
		int frequency = 44100;
		int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		AudioRecord audioRecord =  new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);

		try {
			// If recording cannot start, the exception is only printed. The state check below then
			// sees that recording is not active and returns false.
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// The recorder is released on both branches. On success it is also stopped first, so the
		// probe never leaves the microphone held.
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.release();
			return false;
		}
		else {
			audioRecord.stop();
			audioRecord.release();
			return true;
		}
	}

	public void CrashTest() {
    	 Crashlytics.getInstance().crash();
	}

    /*
    * 打开论坛
    */
    public void OpenYYBForum() {
        // The listener ignores retCode and retMsg, so the game gets no result from the web page.
        BeldelinProxy.getInstance().showWeb(mActivity, "qq.bbs", new Beldelin.DialogListener() {
            @Override
            public void onComplete(int retCode, String retMsg) {
            }
        });
    }

    /*
    * 判断是否为刘海屏机型
    */
    public boolean HasNotch() {
    	// Delegates the detection to ScreenDetector, passing the activity reference held by the
    	// base class.
    	return ScreenDetector.HasNotch(mActivity);
    }

    /*
    * 获取刘海屏机型刘海高度
    */
    public int GetNotchHeight() {
        return ScreenDetector.GetNotchHeight(mActivity);
    }

    /*
    * 购买成功
    */
    public void OnPurchaseSucc(int index)
    {
    }

    /*
    * 创建角色
    */
    public void OnCreateRoleSucc(int index)
    {
    }

    public void OnRoleLevelChange(int level)
    {
    }

	/*
	* 解锁成就
	*/
    public void UnlockAchievements(String achievementId)
    {
        // Logs the id and then forwards it unchanged. The same log-then-forward pattern is used by
        // the two achievement methods that follow.
        BeldelinUtil.logd("beldelin.googlesdk.unlockAchievements achievementId ", achievementId);
        SparkSDK.UnlockAchievements(achievementId);
    }

    /*
    * 增长成就步数
    */
    public void IncrementAchievements(String achievementId, int incrementAmount)
    {
        BeldelinUtil.logd("beldelin.googlesdk.incrementAchievements achievementId ", achievementId);
        SparkSDK.IncrementAchievements(achievementId, incrementAmount);
    }

    /*
    * 显示成就界面
    */
    public void ShowAchievements()
    {
        BeldelinUtil.logd("BleachActivity.java", "beldelin.googlesdk.ShowAchievements");
        SparkSDK.ShowAchievements();
    }

    public void GoogleConnect()
    {
        BeldelinUtil.logd("BleachActivity.java", "GoogleConnect");
        SparkSDK.GoogleConnect();
    }

	public void GetMobileCode(String mobilephone){
		// The result arrives asynchronously. retCode is sent as a string together with retMsg
		// under the message OnGetMobileCodeRet; the arguments after the name are key/value pairs.
		Beldelin.getMobileCode(this, mobilephone, new Beldelin.DialogListener(){

			@Override
			public void onComplete(int retCode, String retMsg) {
				BeldelinUtil.logd("GetMobileCode","retCode is " + retCode + " retMsg is " + retMsg);
				SparkTools.UnitySendMessage("OnGetMobileCodeRet", "retCode", Integer.toString(retCode), "retMsg", retMsg);
			}

		});
    }

	public void BindMobilephone(String mobilephone,String code) {
		// Reports completion to the game as OnBindMobilephone, with the same retCode and retMsg
		// pairs as GetMobileCode.
		Beldelin.bindMobilephone(mobilephone, code, new Beldelin.DialogListener() {

			@Override
			public void onComplete(int retCode, String retMsg) {
				BeldelinUtil.logd("BindMobilephone","retCode is " + retCode + " retMsg is " + retMsg);
				SparkTools.UnitySendMessage("OnBindMobilephone", "retCode", Integer.toString(retCode), "retMsg", retMsg);
			}

		});
	}

	public int IsBindingPhoneForGame() {
	    // Returns 0 when BeldelinUtil.isBindingPhoneForGame() is true and 1 when it is false.
	    return BeldelinUtil.isBindingPhoneForGame() ? 0 : 1;
	}

    public void ShowElva(String userName, String userId, String serverId, String channelInfo, String vipLevel){
        // Sends vipLevel as a one-element list under the key "elva-tags". That map is nested under
        // "elva-custom-metadata" in the map passed to showElva.
        HashMap<String, Object> elvaTagsMap = new HashMap<String, Object>();
        ArrayList<String> vipList = new ArrayList<String>();
        vipList.add(vipLevel);
        elvaTagsMap.put("elva-tags", vipList);
        
        HashMap<String, Object> elvaMap = new HashMap<String, Object>();
        elvaMap.put("elva-custom-metadata",elvaTagsMap);		
        ELvaChatServiceSdk.showElva(userName, userId, serverId, channelInfo, elvaMap);        
    }

    public void ShowElva2(String userName, String userId, String serverId, String channelInfo, String vipLevel, String playerPkgName){
        HashMap<String, Object> elvaTagsMap = new HashMap<String, Object>();
        ArrayList<String> vipList = new ArrayList<String>();
        vipList.add(vipLevel);
        // Same structure as ShowElva, but the tag list holds two entries, vipLevel first and then
        // playerPkgName.
        vipList.add(playerPkgName);
        elvaTagsMap.put("elva-tags", vipList);
        
        HashMap<String, Object> elvaMap = new HashMap<String, Object>();
        elvaMap.put("elva-custom-metadata",elvaTagsMap);        
        ELvaChatServiceSdk.showElva(userName, userId, serverId, channelInfo, elvaMap);        
    }

    public void ShowElvaParams(String userName, String userId, String serverId, String channelInfo, String vipLevel, String playerPkgName, String addParam){
        HashMap<String, Object> elvaTagsMap = new HashMap<String, Object>();
        ArrayList<String> vipList = new ArrayList<String>();
        vipList.add(vipLevel);
        vipList.add(playerPkgName);
        // The pipe is escaped because split takes a regular expression. "a|b|c" adds three tags
        // after the first two, giving five. Trailing empty pieces are dropped, so "a||" adds only
        // "a". An empty addParam adds one empty tag, and a null addParam throws.
        String[] sArray=addParam.split("\\|");
		for(String val : sArray){
			vipList.add(val);
        }
        elvaTagsMap.put("elva-tags", vipList);
        
        HashMap<String, Object> elvaMap = new HashMap<String, Object>();
        elvaMap.put("elva-custom-metadata",elvaTagsMap);		
        ELvaChatServiceSdk.showElva(userName, userId, serverId, channelInfo, elvaMap);        
    }

    public void googlePlayGetPromotions(){
	       // A result is forwarded only when err is 0, and each purchase goes out as a separate
	       // OnGooglePlayGetPromotions message. On any error nothing reaches the game, and the
	       // only trace is the log line.
	       GooglePlaySdk.getInstance().getPromotions(this, new GooglePlaySdk.FinishedListener<List<Purchase>>() {
                @Override
                public void onFinished(int err, String msg, List<Purchase> purchases) {
                    BeldelinUtil.logd("beldelin GooglePlaySdk", "getPromotions:" + purchases);
                    if(err==0){
                        for (Purchase p : purchases) {
                            BeldelinUtil.logd("beldelin GooglePlaySdk", "getPromotions: " + p.getOriginalJson()+"|"+p.getItemType()+"|"+p.getSignature());
                            SparkTools.UnitySendMessage("OnGooglePlayGetPromotions",
                                    "itemType", p.getItemType(),
                                    "originalJson", p.getOriginalJson(),
                                    "signature", p.getSignature(),
                                    "productId", p.getSku());
                        }
                    }
                }
       });

    }

     public void googlePlayConsumePurchase(final String itemType,
                                          final String originalJson, final String signature) {
        try {
            // The Purchase constructor parses originalJson. If it throws JSONException, the error
            // is printed, no consume call is made, and the game receives no message.
            final Purchase purchase = new Purchase(itemType, originalJson, signature);
            GooglePlaySdk.getInstance().consumePurchase(this, purchase, new GooglePlaySdk.FinishedListener<Purchase>() {
                @Override
                public void onFinished(int err, String msg, Purchase purchase) {
                    BeldelinUtil.logd("beldelin GooglePlaySdk", "consumePurchase:" + purchase);
		    BeldelinUtil.logd("beldelin GooglePlaySdk","retCode is " + err + " retMsg is " + msg);
                    // Only a successful consume is reported. The fields come from the Purchase
                    // object returned by the callback, not from the arguments passed in.
                    if(err==0){
                       SparkTools.UnitySendMessage("OnGooglePlayConsumePurchase",
                                                "itemType", purchase.getItemType(),
                                                "originalJson", purchase.getOriginalJson(),
                                                "signature", purchase.getSignature(),
                                                "productId", purchase.getSku());
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void BeldelinLogin()
    {
	BeldelinUtil.logd("beldelin ","BeldelinLogin");
        Log.d("beldelin","KunlunLogin11");
        SparkSDK.Login();
    }
    public void SetLocation(String loc) {
        // Init is run again after the new location is set, using the same order as onCreate.
        SparkSDK.SetSDKLocation(loc);
        SparkSDK.Init(this);
    }

    public String KLGetSystemLocation() {
        return Beldelin.getSystemLocation(this);
    }

	public void requestRWPermission() {
		String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// If both storage permissions are already granted, nothing is requested and only logs are
		// written. Otherwise the request is made with request code 1.
		if (EasyPermissions.hasPermissions(this, perms)) {
			BeldelinUtil.logd("BleachActivity ", "requestRWPermission: 111");
			Log.d("BleachActivity ","requestRWPermission: 333");
		} else {
			Log.d("BleachActivity ","requestRWPermission: 444");
			BeldelinUtil.logd("BleachActivity ", "requestRWPermission: 222");
			EasyPermissions.requestPermissions(this,"需要访问您设备上的照片",1, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("BleachActivity ","onRequestPermissionsResult: 555");
		BeldelinUtil.logd("BleachActivity ", "onRequestPermissionsResult: ");
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		// Only logs; the granted list and the request code are not used.
		BeldelinUtil.logd("BleachActivity ", "onPermissionsGranted: ");
		Log.d("BleachActivity ","onPermissionsGranted: ");
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
		// Only logs, so a denial changes nothing in the game.
		BeldelinUtil.logd("BleachActivity ", "onPermissionsDenied: ");
		Log.d("BleachActivity ","onPermissionsDenied: ");
	}

    public void crashNatively() {
        try {
            // VMDebug.crash is reached by reflection. If the class or method is missing, or the
            // call fails, the exception is printed and the method returns normally.
            Class<?> debug = Class.forName("dalvik.system.VMDebug");
            Method m = debug.getMethod("crash");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void twiceLoad() {
    	Log.i("BleachActivity", "twiceLoad");
        // Logs the call and then passes this activity to LebianSdk.twiceLoad.
        LebianSdk.twiceLoad(this);
    }
}
