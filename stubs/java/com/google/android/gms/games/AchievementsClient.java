/*
 * Records unlocks and step totals in static collections once Games.refuse accepts the account and
 * id.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for Play Games achievements (not rebuilt): unlocked ones and steps, in memory. */
public class AchievementsClient {
    public static final Set<String> UNLOCKED = new HashSet<String>();
    public static final Map<String, Integer> STEPS = new HashMap<String, Integer>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> unlockImmediate(String id) {
        Task<Void> refused = Games.refuse(account, "achievements", id);
        if (refused != null) {
            return refused;
        }
        UNLOCKED.add(id);
        return Tasks.forResult(null);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        Task<Boolean> refused = Games.refuse(account, "achievements", id);
        if (refused != null) {
            return refused;
        }
        Integer steps = STEPS.get(id);
        STEPS.put(id, (steps == null ? 0 : steps) + numSteps);
        // Always false here; Play Games answers true when an increment newly unlocks the
        // achievement.
        return Tasks.forResult(false);
    }

    /** The service's achievements screen. */
    public Task<Intent> getAchievementsIntent() {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
