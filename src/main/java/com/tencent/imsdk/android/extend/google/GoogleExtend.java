/*
 * Connects the game to Google Play Games Services and sends every outcome back through an
 * IMSDKResultListener. Each public action wraps the caller's listener for event reporting and then
 * runs environmentCheck, which needs a current activity, available Play services and the enable
 * flag. It then puts a fresh GooglePlayGamesStat builder into the shared mNewStat, calls a Play
 * Games client, and on completion reports the stat and hands the listener an IMSDKResult whose
 * retExtraJson carries JSON. The player cached in mPlayer by a successful initPlayGamesSdk or
 * signIn is required by unlockAchievement and increaseAchievement, and is attached when present by
 * loadAchievement and requestServerAuthCode.
 */
package com.tencent.imsdk.android.extend.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleExtend {
    /**
     * Key read from the SDK config or manifest meta-data by isPlayGamesEnabled. When it is absent,
     * Play Games stays enabled.
     */
    private static final String IMSDK_ENABLE_PGS = "IMSDK_ENABLE_PGS";
    /**
     * Key for the server client id that requestServerAuthCode passes to requestServerSideAccess.
     * An empty value stops that call before any request is made.
     */
    private static final String GMS_CLIENT_KEY = "IMSDK_GOOGLE_CLIENT_KEY";
    /**
     * Player cached by getPlayerInfo after authentication; it stays null until init or signIn gets
     * a player. The achievement unlock and increment calls refuse to run while it is null.
     */
    private static Player mPlayer;
    /**
     * Event-report builder, created lazily once by getWrappedListener and then reused for every
     * action. getPlayerInfo and increaseAchievement also store extra JSON on it.
     */
    private static InnerStat.Builder mStat;
    /**
     * Per-call stat builder that each action replaces. Callbacks read this field when they
     * complete, not when the call started, so they report to whichever builder is current at that
     * time.
     */
    private static GooglePlayGamesStat.Builder mNewStat;

    /**
     * 环境检测
     *
     * @param listener
     */
    private static Activity environmentCheck(IMSDKResultListener<IMSDKResult> listener) {
        // Runs three checks in order: activity, then Play services, then the config flag. The
        // first failure reports its error code, calls the listener once and returns null. Callers
        // must return on null without calling the listener again.
        Activity activity = T.mGlobalActivityUpToDate;

        // 游戏Activity是否存在
        if (activity == null) {
            IMLogger.w("environmentCheck failed, activity is null");
            // mNewStat can still be null here, for example when signIn is the first call, because
            // those callers only create their builder after this check passes; hence the null
            // guards.
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(17, 17).report();
            }

            listener.onResult(new IMSDKResult(17));
            return null;
        }

        // 是否有GMS
        if (!hasGMS(activity)) {
            IMLogger.w("environmentCheck failed, GMS is missing");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(3, 3).report();
            }

            listener.onResult(new IMSDKResult(3, 3, "GMS missing"));
            return null;
        }
        // 是否启用PGS
        if (!isPlayGamesEnabled()) {
            IMLogger.w("environmentCheck failed, disabled by config");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(13, 13).report();
            }

            listener.onResult(new IMSDKResult(13, 13, "PGS is disabled by config"));
            return null;
        }

        return activity;
    }


    private static IMSDKResultListener<IMSDKResult> getWrappedListener(String action,
        IMSDKResultListener<IMSDKResult> listener) {
        // The report builder needs an application context, so it is only created once an activity
        // exists. Until then the raw listener is returned unwrapped, and creation is retried on
        // the next call.
        if (mStat == null && T.mGlobalActivityUpToDate != null) {
            mStat = new InnerStat.Builder(T.mGlobalActivityUpToDate.getApplicationContext(), "2.1.3.IGAME",
                "21.0.0");
        }

        if (mStat != null) {
            // Each call builds a new proxy listener tagged with the action name and the current
            // sequence id. The proxy reports the event when the result comes back.
            return mStat.create().proxyListener4EventReport("", listener, action, SeqIdGenerator.getInstance().getCurrentSeqId());
        }
        // Without a report builder, results go straight to the caller with no event reporting.
        return listener;
    }

    public static boolean hasGMS(Context context) {
        // Only ConnectionResult.SUCCESS counts. Any other status, such as missing, disabled or
        // needing an update, makes this false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isPlayGamesEnabled() {
        // The same key is used for both the config lookup and the meta-data lookup, and the
        // default is true.
        boolean enable = IMSDKConfig.getOrMetaData(IMSDK_ENABLE_PGS, IMSDK_ENABLE_PGS, true);
        IMLogger.d("isPlayGamesEnabled: " + enable);
        return enable;
    }

    public static void initPlayGamesSdk(IMSDKResultListener<IMSDKResult> listener) {
        Activity mainActivity = T.mGlobalActivityUpToDate;
        // This check runs before the listener is wrapped, because both the stat builder and the
        // report builder need an activity. A null activity therefore returns code 17 to the raw
        // listener with no report.
        if (mainActivity == null) {
            IMLogger.w("PlayGamesSdk init failed, activity is null");
            listener.onResult(new IMSDKResult(17));
            return;
        }
        // The builder is created before environmentCheck so that GMS or config failures are
        // reported under the pgs-init event type.
        mNewStat = new GooglePlayGamesStat.Builder(mainActivity).setEventType("pgs-init");

        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-init", listener);

        // 环境检测
        if (environmentCheck(wrappedListener) == null) {
            //manifest或环境出错，已在上方回调
            return;
        }

        //init sdk
        IMLogger.d("PlayGamesSdk init");
        // PlayGamesSdk.initialize must run before any PlayGames client is used. The other actions
        // here depend on this call having been made.
        PlayGamesSdk.initialize(mainActivity.getApplicationContext());

        // The authentication check runs inside a short-lived proxy activity's create callback. The
        // callback's result-handling hook returns false.
        IMSDKProxyActivity.registerLifeCycle(mainActivity, new IMSDKProxyActivity.LifeCycleCallback() {
            @Override
            protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return false;
            }

            @Override
            protected void onActivityCreate(Bundle savedInstanceState, Activity proxyActivity) {
                // Uses the main activity, not the proxy, for the sign-in client. This lets the
                // proxy be finished right away while the task is still pending.
                PlayGames.getGamesSignInClient(mainActivity)
                    .isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                        boolean isSuccess = isAuthenticatedTask.isSuccessful();
                        // The short-circuit matters: getResult on a failed task throws, so it is
                        // only read when the task succeeded.
                        boolean isAuthenticated = isSuccess && isAuthenticatedTask.getResult().isAuthenticated();

                        IMLogger.d("PlayGamesSdk isAuthenticated isSuccess=" + isSuccess + ", isAuthenticated=" + isAuthenticated);

                        if (isSuccess) {
                            if (isAuthenticated) {
                                if (mNewStat != null) {
                                    // Status 1 marks authentication found by this init check;
                                    // signIn sets 0 instead. The report itself is sent later by
                                    // getPlayerInfo.
                                    mNewStat.setPlayGamesStatus(1);
                                }
                                getPlayerInfo(mainActivity, wrappedListener);
                            } else {
                                if (mNewStat != null) {
                                    // The check succeeded but the user is not signed in, which
                                    // gives code 1 with sub-code 10. The listener is told directly
                                    // and no player lookup happens.
                                    mNewStat.setResult(false).setErrorCode(1, 10).report();
                                }

                                wrappedListener.onResult(new IMSDKResult(1, 10, "init success but isAuthenticated=false"));
                            }
                        } else {
                            Throwable exception = isAuthenticatedTask.getException();
                            // The message falls back to an empty string when the task gives no
                            // exception.
                            String errorMsg = exception != null ? exception.getMessage() : "";

                            IMLogger.w("PlayGamesSdk isAuthenticated failed: " + (exception != null ? exception.getClass().getSimpleName() + ", msg=" + exception.getMessage() : "null"));

                            if (mNewStat != null) {
                                mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                            }
                            wrappedListener.onResult(new IMSDKResult(9999, 9999, errorMsg));
                        }
                    });
                // Finishes the proxy without waiting for the authentication task. The completion
                // listener above still fires later.
                proxyActivity.finish();
            }
        });
    }

    private static void getPlayerInfo(Activity activity,
        IMSDKResultListener<IMSDKResult> listener) {

        // Fetches the signed-in player and ends the init or signIn flow. Each branch reports the
        // stat once and calls the listener once.
        PlayGames.getPlayersClient(activity).getCurrentPlayer()
            .addOnCompleteListener(taskGetPlayer -> {
                if (taskGetPlayer.isSuccessful()) {
                    Player player = taskGetPlayer.getResult();
                    IMLogger.d("Current player: " + player);

                    if (player != null) {
                        // Caching the player here is what allows the later unlock and increment
                        // calls to proceed.
                        mPlayer = player;

                        JSONObject playerInfoJson = new JSONObject();

                        // If a put fails, the failure is only logged. The result still carries
                        // whatever JSON was built, at worst "{}".
                        try {
                            playerInfoJson.put("playerName", mPlayer.getDisplayName());
                            playerInfoJson.put("playerId", mPlayer.getPlayerId());
                        } catch (JSONException e) {
                            IMLogger.w("construct player info json error: " + e.getMessage());
                        }
                        if (mStat != null) {
                            // Stores the player JSON on the shared report builder as an extra
                            // property for later events.
                            mStat.setExtraProp(playerInfoJson.toString());
                        }
                        if (mNewStat != null) {
                            mNewStat.setResult(true).setPlayerId(mPlayer != null ? mPlayer.getPlayerId() : "null").report();
                        }

                        // Code 1 is the success code used throughout. retExtraJson looks like
                        // {"playerName":…,"playerId":…}.
                        IMSDKResult result = new IMSDKResult(1);
                        result.retExtraJson = playerInfoJson.toString();

                        listener.onResult(result);
                    } else {
                        // The task succeeded but returned no player. This is reported as 9999, and
                        // mPlayer keeps its earlier value.
                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999)
                                .report();
                        }
                        listener.onResult(new IMSDKResult(9999,
                            9999, "PGS authenticated but get player failed."));
                    }
                } else {
                    Throwable exception = taskGetPlayer.getException();
                    String errorMsg;
                    if (exception != null) {
                        // The exception's class name and message are joined for both the log and
                        // the listener. Without an exception the text is "null".
                        errorMsg = exception.getClass().getSimpleName() + ", msg=" + exception.getMessage();
                    } else {
                        errorMsg = "null";
                    }

                    IMLogger.w("PlayGamesSdk getPlayerInfo failed: " + errorMsg);
                    if (mNewStat != null) {
                        mNewStat.setResult(false).setErrorCode(9999, 9999)
                            .report();
                    }

                    listener.onResult(new IMSDKResult(9999, 9999, errorMsg));
                }
            });
    }

    /**
     * 主动登录
     *
     * @param listener
     */
    public static void signIn(IMSDKResultListener<IMSDKResult> listener) {
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-signIn", listener);

        // 环境检测
        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            //manifest或环境出错，已在上方回调
            return;
        }
        // The builder is created only after environmentCheck passes, so check failures go to the
        // previous builder, if there is one. The event type is pgs-init, the same as initialize.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-init");

        // signIn() is the interactive flow, unlike the silent isAuthenticated check in
        // initPlayGamesSdk. A successful, authenticated sign-in continues into getPlayerInfo.
        PlayGames.getGamesSignInClient(activity)
            .signIn()
            .addOnCompleteListener(isAuthenticatedTask -> {
                if (isAuthenticatedTask.isSuccessful()) {
                    // Reached only on a successful task, so getResult is safe to call here.
                    boolean isAuthenticated = isAuthenticatedTask.getResult().isAuthenticated();

                    IMLogger.d("PlayGamesSdk signIn success, isAuthenticated=" + isAuthenticated);

                    if (isAuthenticated) {
                        if (mNewStat != null) {
                            // Status 0 marks an explicit sign-in; the init path sets 1.
                            mNewStat.setPlayGamesStatus(0);
                        }

                        getPlayerInfo(activity, wrappedListener);
                    } else {
                        // A completed task that is still not authenticated gives code 1 with
                        // sub-code 10, as in init.
                        IMLogger.w("isAuthenticated=false, " + "maybe user canceled or google config mistake.");

                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(1, 10).report();
                        }

                        wrappedListener.onResult(new IMSDKResult(1, 10, "signIn success but isAuthenticated=false"));
                    }
                } else {
                    Throwable exception = isAuthenticatedTask.getException();
                    // An empty message is used when there is no exception. The log line carries
                    // the class name separately.
                    String errorMsg = exception != null ? exception.getMessage() : "";

                    IMLogger.w("PlayGamesSdk signIn failed: " + (exception != null ? exception.getClass().getSimpleName() + ", msg=" + exception.getMessage() : "null"));

                    if (mNewStat != null) {
                        mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                    }
                    wrappedListener.onResult(new IMSDKResult(9999, 9999, errorMsg));
                }
            });
    }

    public static void loadAchievement(IMSDKResultListener<IMSDKResult> listener) {
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-loadAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        // Attaches the player id only if a player is cached; loading achievements itself does not
        // require mPlayer.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-load");
        if (mPlayer != null) {
            mNewStat.setPlayerId(mPlayer.getPlayerId());
        }

        // load(true) forces a fresh load from the server instead of returning cached data.
        PlayGames.getAchievementsClient(activity).load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    // get() unwraps the AnnotatedData. A null buffer is handled below as error -1.
                    AchievementBuffer achievements = task.getResult().get();
                    if (achievements != null) {

                        JSONArray achievementArrJson = new JSONArray();
                        // One JSON object per achievement. If a put throws, that achievement is
                        // skipped and the loop moves on to the rest.
                        for (int index = 0; index < achievements.getCount(); index++) {
                            Achievement achievement = achievements.get(index);
                            JSONObject achievementJson = new JSONObject();
                            try {
                                achievementJson.put("id", achievement.getAchievementId());
                                achievementJson.put("name", achievement.getName());
                                achievementJson.put("description", achievement.getDescription());
                                achievementJson.put("state", achievement.getState());
                                achievementJson.put("xp", achievement.getXpValue());
                                achievementJson.put("type", achievement.getType());
                                // Step counts are added only for incremental achievements. For
                                // example, with three achievements of which one is incremental,
                                // the array holds three objects, and only that one has totalStep
                                // and currentStep.
                                if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                    achievementJson.put("totalStep", achievement.getTotalSteps());
                                    achievementJson.put("currentStep", achievement.getCurrentSteps());
                                }
                                achievementArrJson.put(achievementJson);
                            } catch (Exception e) {
                                IMLogger.w("construct achievement json failed: " + e.getMessage());
                            }

                        }
                        IMLogger.d("achievementArrJson=" + achievementArrJson);

                        // Success carries the JSON array as retExtraJson, even when it is empty
                        // ("[]").
                        IMSDKResult result = new IMSDKResult(1);
                        result.retExtraJson = achievementArrJson.toString();

                        if (mNewStat != null) {
                            mNewStat.setResult(true).report();
                        }

                        wrappedListener.onResult(result);
                    } else {
                        IMLogger.w("loadAchievement success but achievement is null.");
                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(-1, -1).report();
                        }

                        // A successful task with no buffer is given its own code, -1, which is
                        // separate from task failure (9999).
                        wrappedListener.onResult(new IMSDKResult(-1, -1, "loadAchievement success but achievement is null"));
                    }
                } else {
                    Throwable exception = task.getException();
                    String errorMsg = exception != null ? exception.getMessage() : "";
                    IMLogger.w("PlayGamesSdk loadAchievement failed: " + (exception != null ? exception.getClass().getSimpleName() + ", msg=" + exception.getMessage() : "null"));

                    if (mNewStat != null) {
                        mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                    }

                    wrappedListener.onResult(new IMSDKResult(9999, 9999, errorMsg));
                }
            }
        });
    }

    public static void unlockAchievement(String achievementId, IMSDKResultListener<IMSDKResult> listener) {
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-unlockAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        // The achievement builder is set before the player check so that the not-authenticated
        // case is reported under pgs-achievement.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-achievement");
        // Unlocking needs a player cached by init or signIn; without one the call ends with code
        // 10 and no request is made.
        if (mPlayer == null) {
            IMLogger.w("PlayGames not authenticated");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(10, 10).report();
            }
            if (listener != null) {
                wrappedListener.onResult(new IMSDKResult(10, 10, "PGS haven't authenticated"));
            }
            return;
        }

        IMLogger.d("PlayGames unlockAchievement: " + achievementId);
        // unlockImmediate completes only after the server has processed the unlock. The task
        // carries no value.
        PlayGames.getAchievementsClient(activity).unlockImmediate(achievementId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                boolean isSuccess = task.isSuccessful();
                IMLogger.d("PlayGames unlockAchievement: " + achievementId + " isSuccess=" + isSuccess);
                IMSDKResult result;
                // Both branches only set the result; the shared tail below adds the player id and
                // reports exactly once.
                if (isSuccess) {
                    result = new IMSDKResult(1);

                    if (mNewStat != null) {
                        mNewStat.setResult(true);
                    }
                } else {
                    Throwable exception = task.getException();
                    IMLogger.w("PlayGames unlockAchievement failed: " + (exception != null ? exception.getClass().getSimpleName() + ", msg=" + exception.getMessage() : "null"));

                    String errorMsg = exception != null ? exception.getMessage() : "";

                    result = new IMSDKResult(9999, 9999, errorMsg);
                    if (mNewStat != null) {
                        mNewStat.setResult(false).setErrorCode(9999, 9999);
                    }
                }

                // The report is sent once here for both success and failure, after the player id
                // is attached.
                if (mNewStat != null) {
                    mNewStat.setPlayerId(mPlayer != null ? mPlayer.getPlayerId() : "null").report();
                }

                wrappedListener.onResult(result);
            }
        });
    }

    public static void increaseAchievement(String achievementId, int step, IMSDKResultListener<IMSDKResult> listener) {
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-increaseAchievement", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        // As in unlockAchievement, the builder is created before the player check so that the
        // refusal is reported with event type pgs-achievement.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-achievement");

        // Increments also need a cached player; without one the call fails with code 10 before any
        // request is made.
        if (mPlayer == null) {
            IMLogger.w("PlayGames not authenticated");

            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(10, 10).report();
            }

            if (listener != null) {
                wrappedListener.onResult(new IMSDKResult(10, 10, "PGS haven't authenticated"));
            }
            return;
        }
        IMLogger.d("PlayGames increaseAchievement: " + achievementId + ", step=" + step);

        // incrementImmediate adds step to the achievement's progress and waits for the server. Its
        // Boolean result tells whether this increment unlocked the achievement.
        PlayGames.getAchievementsClient(activity).incrementImmediate(achievementId, step).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                boolean isSuccess = task.isSuccessful();
                IMLogger.d("PlayGames increaseAchievement: " + achievementId + " with step=" + step + ", isSuccess=" + isSuccess);

                IMSDKResult result;

                if (isSuccess) {
                    // The Boolean is unboxed here, so the task is assumed to return a non-null
                    // value on success.
                    boolean isUnlocked = task.getResult();
                    IMLogger.d("PlayGames increaseAchievement: " + achievementId + ", isUnlocked=" + isUnlocked);

                    // Built by string concatenation; for an unlocking increment the value is
                    // {"isUnlocked":true}.
                    String retExtraJson = "{\"isUnlocked\":" + isUnlocked + "}";

                    result = new IMSDKResult(1);
                    result.retExtraJson = retExtraJson;
                    if (mStat != null) {
                        mStat.setExtraProp(retExtraJson);
                    }
                    if (mNewStat != null) {
                        mNewStat.setResult(true);
                    }
                } else {
                    Throwable exception = task.getException();
                    IMLogger.w("PlayGames increaseAchievement failed: " + (exception != null ? exception.getClass().getSimpleName() + ", msg=" + exception.getMessage() : "null"));

                    String errorMsg = exception != null ? exception.getMessage() : "";

                    result = new IMSDKResult(9999, 9999, errorMsg);
                    if (mNewStat != null) {
                        mNewStat.setResult(false).setErrorCode(9999, 9999);
                    }
                }

                // Like the unlock tail, this reports once for both outcomes. It reads mPlayer's id
                // directly, with no null fallback.
                if (mNewStat != null) {
                    mNewStat.setPlayerId(mPlayer.getPlayerId()).report();
                }

                wrappedListener.onResult(result);
            }
        });
    }

    public static void requestServerAuthCode(IMSDKResultListener<IMSDKResult> listener) {
        IMSDKResultListener<IMSDKResult> wrappedListener = getWrappedListener("pgs-requestServerAuthCode", listener);

        Activity activity = environmentCheck(wrappedListener);
        if (activity == null) {
            return;
        }
        // Does not require a cached player; the id is attached only when one is present.
        mNewStat = new GooglePlayGamesStat.Builder(activity).setEventType("pgs-authCode");
        if (mPlayer != null) {
            mNewStat.setPlayerId(mPlayer.getPlayerId());
        }

        // Looked up under the same key for both config and meta-data, with an empty default.
        String serverClientId = IMSDKConfig.getOrMetaData(GMS_CLIENT_KEY, GMS_CLIENT_KEY, "");

        // An empty client id ends the call with code 13, the same code used for the
        // config-disabled case, and no request is made.
        if (serverClientId.isEmpty()) {
            IMLogger.w("requestServerAuthCode failed, IMSDK_GOOGLE_CLIENT_KEY is empty");
            if (mNewStat != null) {
                mNewStat.setResult(false).setErrorCode(13, 13).report();
            }

            wrappedListener.onResult(new IMSDKResult(13, 13, "IMSDK_GOOGLE_CLIENT_KEY is empty"));
        } else {
            // The false argument asks for an auth code without forcing a new refresh token.
            PlayGames.getGamesSignInClient(activity).requestServerSideAccess(serverClientId, false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String serverAuthCode = task.getResult();

                        IMLogger.d("requestServerAuthCode success");

                        JSONObject resultJson = new JSONObject();
                        try {
                            // Player fields are added only when a player is cached. Without one
                            // the JSON holds just serverAuthCode.
                            if (mPlayer != null) {
                                resultJson.put("playerName", mPlayer.getDisplayName());
                                resultJson.put("playerId", mPlayer.getPlayerId());
                            }
                            resultJson.put("serverAuthCode", serverAuthCode);
                        } catch (JSONException e) {
                            IMLogger.w("put serverAuthCode to json error: " + e.getMessage());
                        }

                        // The auth code is returned inside retExtraJson, next to any cached player
                        // fields.
                        IMSDKResult result = new IMSDKResult(1);
                        result.retExtraJson = resultJson.toString();

                        if (mNewStat != null) {
                            mNewStat.setResult(true).report();
                        }

                        wrappedListener.onResult(result);

                    } else {
                        Throwable exception = task.getException();
                        String errorMsg = exception != null ? exception.getMessage() : "";

                        IMLogger.w("requestServerAuthCode failed: " + (exception != null ? exception.getClass().getSimpleName() + ", msg=" + exception.getMessage() : "null"));

                        if (mNewStat != null) {
                            mNewStat.setResult(false).setErrorCode(9999, 9999).report();
                        }

                        wrappedListener.onResult(new IMSDKResult(9999, 9999, errorMsg));
                    }
                });
        }
    }
}
