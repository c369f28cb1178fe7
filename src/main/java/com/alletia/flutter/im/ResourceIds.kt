/*
 * Short names for the club's ids, loading layout, system fade animations and theme; setTheme only
 * takes effect before the activity inflates its views.
 */
package com.alletia.flutter.im

import android.app.Activity
import com.alletia.cyriren.R

/** The club's resources under the names its screens use. */
typealias ViewIds = R.id

object LayoutIds {
    val loadingAssets = R.layout.club_loading_assets
}

object AnimIds {
    val enterAnim = android.R.anim.fade_in
    val exitAnim = android.R.anim.fade_out
}

object ThemeHelper {
    fun applyTheme(activity: Activity) {
        activity.setTheme(R.style.ClubTheme)
    }
}
