/*
 * Wraps the Play Games sign-in, achievement and leaderboard clients in static calls driven from an
 * Activity. connectGoogle signs in, and every other call builds its client from
 * GoogleSignIn.getLastSignedInAccount, so each of them relies on an account left by an earlier
 * sign-in. The calls that change state send their Task through reporter to report, which turns it
 * into a Callback code and message. The two show calls only start a store screen and report
 * nothing. Every listener is registered against the activity, so the Tasks API drops it once that
 * activity stops.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;
import android.content.Intent;

import com.beldelin.platform.android.BeldelinUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/** Google Play Games: sign-in, achievements and leaderboards. */
public class GoogleSdk {
    /**
     * Request code that the activity's onActivityResult sees when the sign-in screen started by
     * connectGoogle closes.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievement and leaderboard screens; nothing in this class reads their
     * results.
     */
    private static final int RC_UNUSED = 9002;

    /**
     * Gets 0 with an empty message on success, otherwise a status code and the exception's message
     * as built in report.
     */
    public interface Callback {
        void onComplete(int retCode, String retMsg);
    }

    /**
     * Signs in silently; when that fails and silent is false, the service's sign-in screen is
     * started as well. The callback gets 0, or the failure's status code.
     */
    public static void connectGoogle(final Activity activity, final boolean silent, final Callback callback) {
        final GoogleSignInClient client = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        client.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                // On a non-silent failure the sign-in screen is started, yet report still runs
                // with the failed task. The callback therefore hears the silent failure's code,
                // and the screen's outcome arrives only through onActivityResult with RC_SIGN_IN.
                if (!task.isSuccessful() && !silent) {
                    activity.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
                }
                report(task, callback);
            }
        });
    }

    public static void showAchievements(final Activity activity) {
        // Only success is listened for, so a failed intent fetch opens nothing and tells no one.
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).getAchievementsIntent()
                .addOnSuccessListener(activity, startScreen(activity));
    }

    public static void incrementAchievements(Activity activity, String achievementId, int numSteps, final Callback callback) {
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .incrementImmediate(achievementId, numSteps).addOnCompleteListener(activity, reporter(callback));
    }

    public static void unlockAchievements(Activity activity, String achievementId, final Callback callback) {
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .unlockImmediate(achievementId).addOnCompleteListener(activity, reporter(callback));
    }

    public static void showLeaderboards(Activity activity, String leaderboardId) {
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getLeaderboardIntent(leaderboardId).addOnSuccessListener(activity, startScreen(activity));
    }

    public static void submitScore(Activity activity, String leaderboardId, int score, final Callback callback) {
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .submitScoreImmediate(leaderboardId, score).addOnCompleteListener(activity, reporter(callback));
    }

    private static OnSuccessListener<Intent> startScreen(final Activity activity) {
        return new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, RC_UNUSED);
            }
        };
    }

    /**
     * Generic so that one adapter fits the differing result types of the increment, unlock and
     * submit tasks; the result value itself is never read.
     */
    private static <T> OnCompleteListener<T> reporter(final Callback callback) {
        return new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                report(task, callback);
            }
        };
    }

    private static void report(Task<?> task, Callback callback) {
        if (task.isSuccessful()) {
            callback.onComplete(0, "");
            return;
        }
        Exception e = task.getException();
        // An ApiException keeps its own status code, while any other exception, such as a plain
        // RuntimeException, is reported as CommonStatusCodes.INTERNAL_ERROR.
        int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : CommonStatusCodes.INTERNAL_ERROR;
        BeldelinUtil.logd("beldelin.GoogleSdk", "failed:" + code + ":" + e);
        // String.valueOf turns a null message into the text null rather than passing null on.
        callback.onComplete(code, String.valueOf(e.getMessage()));
    }
}
