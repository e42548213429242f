package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for Google Play Games services (not rebuilt): the clients the app asks for. The
 * game's achievement and leaderboard ids come from games-ids.properties in stubs/data.
 */
public class Games {
    static final Properties IDS = new Properties();

    static {
        try (InputStream in = Games.class.getResourceAsStream("/games-ids.properties")) {
            IDS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account);
    }

    /** null when the call may go on, else the failed task: no player signed in, or an unknown id. */
    static <T> Task<T> refuse(GoogleSignInAccount account, String kind, String id) {
        List<String> known = Arrays.asList(IDS.getProperty(kind, "").split(","));
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        if (id == null || id.isEmpty() || !known.contains(id)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "unknown id: " + id)));
        }
        return null;
    }
}
