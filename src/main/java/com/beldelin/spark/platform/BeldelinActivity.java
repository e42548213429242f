/*
 * Forwards each lifecycle and result callback of the activity to the BeldelinProxy singleton,
 * passing the activity itself, and may start the Spark SDK during creation. On the way up (create,
 * start, restart, resume, new intent, activity result) the superclass runs first and the proxy
 * second. On the way down (pause, stop, destroy) the proxy runs first, so it still sees the
 * activity before the superclass handles the teardown.
 */
package com.beldelin.spark.platform;

import android.content.Intent;
import android.os.Bundle;

import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.spark.SparkSDK;
import com.beldelin.spark.SparkTools;

public class BeldelinActivity extends DefaultActivity {

	public BeldelinActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Spark SDK is set up only when the "Beldelin.location" manifest meta-data is anything
		// but "world".
		if (!SparkTools.GetPackageMetaData("Beldelin.location").equals("world")) {
			SparkSDK.Init(this);
		}
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The proxy gets the new intent as well as this activity, after the superclass has handled
		// it.
		BeldelinProxy.getInstance().onNewIntent(this, intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		BeldelinProxy.getInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		BeldelinProxy.getInstance().onStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BeldelinProxy.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		BeldelinProxy.getInstance().onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		BeldelinProxy.getInstance().onRestart(this);
	}

	@Override
	protected void onDestroy() {
		BeldelinProxy.getInstance().onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BeldelinProxy.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	protected void log(String message) {
		BeldelinUtil.logd("", message);
	}
}
