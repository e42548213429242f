/*
 * Checks the Google Play Games bridge through the console. Sign-in state is faked by adding or
 * removing one Google account on the shadow AccountManager. Achievements and leaderboards are read
 * back from static fields on AchievementsClient and LeaderboardsClient. Each test logs out through
 * SparkSDK first, then captures messages to the game with a new Unity.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.beldelin.spark.platform.GoogleBeldelinActivity;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.unity3d.player.UnityConsole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private static final String ACHIEVEMENT = "CgkIgame_achievement_first_win";
    private static final String LEADERBOARD = "CgkIgame_leaderboard_power";
    private static final Account PLAYER = new Account("player@example.org", "com.google");

    private BleachActivity activity;
    private Unity unity;

    @Before
    public void start() throws Exception {
        activity = UnityConsole.launch();
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.Logout");
        unity = new Unity();
    }

    @After
    public void close() {
        unity.close();
    }

    /**
     * Adds the single test account when signedIn is true; otherwise removes every account.
     */
    private static void signInOnDevice(boolean signedIn) {
        if (signedIn) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(PLAYER);
        } else {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
        }
    }

    @Test
    public void connectSendsItsFailureCode() throws Exception {
        signInOnDevice(false);
        UnityConsole.call(activity, "GoogleConnect");
        // With no account, both connect calls report retCode 4, and the forced one also starts the
        // Google sign-in activity.
        assertTrue(unity.sent().contains("OnGoogleConnectFail {\"retCode\":\"4\""));
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.ForceGoogleConnect");
        assertTrue(unity.sent().contains("OnForceGoogleConnectFail {\"retCode\":\"4\""));
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivity().getAction());
        signInOnDevice(true);
        // A fresh capture, so the earlier failures cannot satisfy the check below.
        Unity connected = new Unity();
        UnityConsole.call(activity, "GoogleConnect");
        assertFalse(connected.sent().contains("Fail"));
    }

    @Test
    public void achievementsConnectFirstThenReachTheService() throws Exception {
        // No explicit connect is made: each call connects first and then reaches the service.
        UnityConsole.call(activity, "UnlockAchievements " + ACHIEVEMENT);
        UnityConsole.call(activity, "IncrementAchievements CgkIgame_achievement_collector 3");
        UnityConsole.call(activity, "ShowAchievements");
        assertTrue(AchievementsClient.UNLOCKED.contains(ACHIEVEMENT));
        // The increment of 3 is recorded as 3 steps for that achievement.
        assertEquals(3, (int) AchievementsClient.STEPS.get("CgkIgame_achievement_collector"));
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedCallMakesTheNextOneConnectAgain() throws Exception {
        UnityConsole.call(activity, "UnlockAchievements " + ACHIEVEMENT);
        signInOnDevice(false);
        // Removing the account does not break this call, because the connection from the first
        // unlock is reused.
        UnityConsole.call(activity, "UnlockAchievements " + ACHIEVEMENT);
        assertFalse(unity.sent().contains("ConnectGooglePlay Error"));
        // An unknown id fails, so the next unlock has to connect again; with no account that
        // reports ret 4.
        UnityConsole.call(activity, "UnlockAchievements unknown");
        UnityConsole.call(activity, "UnlockAchievements " + ACHIEVEMENT);
        assertTrue(unity.sent().contains("ConnectGooglePlay Error {\"ret\":\"4\""));
    }

    @Test
    public void leaderboardsShowAndKeepTheBestScore() throws Exception {
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.ShowLeaderboards " + LEADERBOARD);
        assertEquals(LEADERBOARD, shadowOf(activity).getNextStartedActivity().getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.SubmitScore " + LEADERBOARD + " 900");
        UnityConsole.call(activity, "com.beldelin.spark.SparkSDK.SubmitScore " + LEADERBOARD + " 500");
        // 500 after 900 leaves the best score at 900.
        assertEquals(900L, (long) LeaderboardsClient.BEST_SCORES.get(LEADERBOARD));
    }

    @Test
    public void googleBeldelinActivityCachesItsConnectionUntilLogout() throws Exception {
        // Built directly rather than through the console, so its own connection handling is
        // tested.
        GoogleBeldelinActivity google = Robolectric.buildActivity(GoogleBeldelinActivity.class).setup().get();
        google.SubmitScore("CgkIgame_leaderboard_arena", 1200);
        google.IncrementAchievements("CgkIgame_achievement_veteran", 2);
        UnityConsole.settle();
        assertEquals(1200L, (long) LeaderboardsClient.BEST_SCORES.get("CgkIgame_leaderboard_arena"));
        signInOnDevice(false);
        // The account is gone, yet unlocking and showing still work on the connection cached
        // before.
        google.UnlockAchievements("CgkIgame_achievement_collector");
        google.ShowLeaderboards("CgkIgame_leaderboard_arena");
        UnityConsole.settle();
        assertEquals("CgkIgame_leaderboard_arena", shadowOf(google).getNextStartedActivity().getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // After logout the cached connection is gone, so showing achievements starts no activity.
        google.OnLogout();
        google.ShowAchievements();
        UnityConsole.settle();
        assertEquals(null, shadowOf(google).getNextStartedActivity());
    }
}
