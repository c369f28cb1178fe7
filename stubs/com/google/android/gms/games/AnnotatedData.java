// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    public AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
