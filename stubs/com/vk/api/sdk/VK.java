// Stand-in for the VK SDK (com.vk:android-sdk-core, not on Maven Central): a device with no VK account
// signed in, so a login fails.
package com.vk.api.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

public final class VK {
    /** Registers the login on activity; launching it answers callback with the account's result. */
    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
            ActivityResultCallback<VKAuthenticationResult> callback) {
        return activity.registerForActivityResult(new ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
            @Override
            public Intent createIntent(Context context, Collection<VKScope> scopes) {
                return new Intent("com.vk.auth.LOGIN").putExtra("scopes", String.valueOf(scopes));
            }

            @Override
            public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
                return new VKAuthenticationResult(null);
            }

            @Override
            public SynchronousResult<VKAuthenticationResult> getSynchronousResult(Context context, Collection<VKScope> scopes) {
                return new SynchronousResult<>(new VKAuthenticationResult(null));
            }
        }, callback);
    }
}
