package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for Unity's activity: it creates the player view and shows it. */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
