/*
 * Adds Google achievement and leaderboard actions to the activity, each of which runs only after a
 * Google sign-in. Every public action hands its work to InvokeGoogleServices as a callback. That
 * method runs the callback at once while mIsAuthenticated is set and otherwise connects first. A
 * failed increment, unlock or score submit clears the flag, so the next action reconnects before
 * doing its work.
 */
package com.beldelin.spark.platform;

import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.google.GoogleSdk;

public class GoogleBeldelinActivity extends BeldelinActivity {

	/**
	 * Cached sign-in state. It is set only from the connect result and cleared on logout or a
	 * failed write. While it is true it is never checked against the service again.
	 */
	private boolean mIsAuthenticated = false;

	/**
	 * Clears the cached flag before the superclass logout runs, so the next action reconnects.
	 */
	public void OnLogout() {
		mIsAuthenticated = false;
		super.OnLogout();
	}

	public void ShowAchievements() {
		InvokeGoogleServices(new GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				GoogleSdk.showAchievements(mActivity);
			}
		});
	}

	public void IncrementAchievements(final String achievementId, final int count) {
		InvokeGoogleServices(new GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				GoogleSdk.incrementAchievements(mActivity, achievementId, count, new GoogleSdk.Callback() {
					@Override
					public void onComplete(int retCode, String retMsg) {
						if (retCode != 0) {
							mIsAuthenticated = false;
						}
					}
				});
			}
		});
	}

	public void UnlockAchievements(final String achievementId) {
		InvokeGoogleServices(new GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				GoogleSdk.unlockAchievements(mActivity, achievementId, new GoogleSdk.Callback() {
					@Override
					public void onComplete(int retCode, String retMsg) {
						if (retCode != 0) {
							mIsAuthenticated = false;
						}
					}
				});
			}
		});
	}

	public void ShowLeaderboards(final String leaderboardId) {
		InvokeGoogleServices(new GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				GoogleSdk.showLeaderboards(mActivity, leaderboardId);
			}
		});
	}

	public void SubmitScore(final String leaderboardId, final int score) {
		InvokeGoogleServices(new GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				GoogleSdk.submitScore(mActivity, leaderboardId, score, new GoogleSdk.Callback() {
					@Override
					public void onComplete(int retCode, String retMsg) {
						
						BeldelinUtil.logd("beldelin.googlesdk.submitScore", "retCode:" + retCode + "|retMsg:" + retMsg);
						if (retCode != 0) {
							mIsAuthenticated = false;
						}
					}
				});
			}
		});
	}

	/**
	 * On success the callback always gets (0, ""), so the actions' outer callbacks never see a
	 * real error code. If connecting fails, the callback is not run at all and the action is
	 * dropped. The next call tries to connect again.
	 */
	private void InvokeGoogleServices(final GoogleSdk.Callback callback) {
		if (mIsAuthenticated) {
			callback.onComplete(0, "");
		} else {
			GoogleSdk.connectGoogle(mActivity, true, new GoogleSdk.Callback() {
				@Override
				public void onComplete(int retCode, String retMsg) {
					BeldelinUtil.logd("beldelin.googleSdk.connectGoogle", "retCode:" + retCode + "|retMsg:" + retMsg);
					mIsAuthenticated = retCode == 0;
					BeldelinUtil.logd("SparkSDK", String.format("mIsAuthenticated:%s)", mIsAuthenticated));

					if (mIsAuthenticated)
						callback.onComplete(0, "");
				}
			});
		}
	}
}
