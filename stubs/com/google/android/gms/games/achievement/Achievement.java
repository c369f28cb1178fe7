// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final String mName;
    private final String mDescription;
    private final int mType;
    private final int mTotalSteps;
    private final long mXpValue;
    /**
     * Every achievement starts out revealed, since this stub has no hidden state. Play Games'
     * Achievement also has STATE_HIDDEN.
     */
    int mState = STATE_REVEALED;
    int mCurrentSteps;

    public Achievement(String id, String name, String description, int type, int totalSteps, long xpValue) {
        mId = id;
        mName = name;
        mDescription = description;
        mType = type;
        mTotalSteps = totalSteps;
        mXpValue = xpValue;
    }

    public String getAchievementId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public long getXpValue() {
        return mXpValue;
    }
}
