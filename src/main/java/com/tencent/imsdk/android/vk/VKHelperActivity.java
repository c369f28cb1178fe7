/*
 * Runs a VK login inside a short-lived activity. startForLogin stores the scopes and caller's
 * callback in static fields and starts this activity. Its onCreate launches the VK login with
 * those scopes, hands the result to the stored callback, clears the fields and finishes. The
 * fields must be set before the activity is created.
 */
package com.tencent.imsdk.android.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

public class VKHelperActivity extends ComponentActivity
{
    /**
     * These are static so the values reach onCreate of the new instance, and a later call
     * overwrites an earlier one.
     */
    static Collection<VKScope> mScopes;
    static ActivityResultCallback mCallback;

    private static void clearState()
    {
        mScopes = null;
        mCallback = null;
    }

    public static void startForLogin(Context context, Collection<VKScope> scopes,
                                     ActivityResultCallback callback)
    {
        mScopes = scopes;
        mCallback = callback;

        Intent intent = new Intent(context, VKHelperActivity.class);
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Activity result launchers must be registered while the activity is being created, before
        // it starts.
        ActivityResultLauncher<Collection<VKScope>> launcher =
                VK.login(this, new ActivityResultCallback<VKAuthenticationResult>() {
            @Override
            public void onActivityResult(VKAuthenticationResult result)
            {
                if (mCallback != null)
                {
                    mCallback.onActivityResult(result);
                }
                // Clearing drops the caller's callback after one delivery, even when no callback
                // was set.
                clearState();
                finish();
            }
        });
        // The launcher is registered on every creation so a pending result still arrives, but
        // the login is started only on the first creation.
        if (savedInstanceState == null)
        {
            launcher.launch(mScopes);
        }
    }
}
