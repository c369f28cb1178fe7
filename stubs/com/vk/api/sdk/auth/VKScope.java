// Stand-in for the VK SDK (com.vk:android-sdk-core, not on Maven Central): a device with no VK account
// signed in, so a login fails.
package com.vk.api.sdk.auth;

/**
 * Only EMAIL is here; the VK SDK's VKScope has many more scopes.
 */
public enum VKScope {
    EMAIL
}
