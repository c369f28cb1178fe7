// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games.achievement;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    /**
     * forceReload is ignored, and the list always comes from PlayGames. Play Games would fetch it
     * from the server when forceReload is true.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (PlayGames.currentPlayer() == null) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(PlayGames.achievements())));
    }

    public Task<Void> unlockImmediate(String id) {
        Achievement achievement = find(id);
        if (achievement == null) {
            return Tasks.forException(new IllegalArgumentException("no achievement " + id));
        }
        achievement.mState = Achievement.STATE_UNLOCKED;
        return Tasks.forResult(null);
    }

    /** Adds numSteps; answers whether this made it unlocked. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        Achievement achievement = find(id);
        if (achievement == null || achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            return Tasks.forException(new IllegalArgumentException("no incremental achievement " + id));
        }
        boolean wasUnlocked = achievement.mState == Achievement.STATE_UNLOCKED;
        achievement.mCurrentSteps = Math.min(achievement.getTotalSteps(), achievement.mCurrentSteps + numSteps);
        if (achievement.mCurrentSteps >= achievement.getTotalSteps()) {
            achievement.mState = Achievement.STATE_UNLOCKED;
        }
        return Tasks.forResult(!wasUnlocked && achievement.mState == Achievement.STATE_UNLOCKED);
    }

    private static Achievement find(String id) {
        if (PlayGames.currentPlayer() == null) {
            return null;
        }
        for (Achievement achievement : PlayGames.achievements()) {
            if (achievement.getAchievementId().equals(id)) {
                return achievement;
            }
        }
        return null;
    }
}
