/*
 * Keeps each id's highest score in a static map after Games.refuse accepts the account and id.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Play Games leaderboards (not rebuilt): the best score of each, in memory. */
public class LeaderboardsClient {
    public static final Map<String, Long> BEST_SCORES = new HashMap<String, Long>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The service's screen of that leaderboard. */
    public Task<Intent> getLeaderboardIntent(String id) {
        Task<Intent> refused = Games.refuse(account, "leaderboards", id);
        if (refused != null) {
            return refused;
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", id));
    }

    public Task<Void> submitScoreImmediate(String id, long score) {
        Task<Void> refused = Games.refuse(account, "leaderboards", id);
        if (refused != null) {
            return refused;
        }
        Long best = BEST_SCORES.get(id);
        // Higher always wins here, even on a lower-is-better leaderboard.
        if (best == null || score > best) {
            BEST_SCORES.put(id, score);
        }
        return Tasks.forResult(null);
    }
}
