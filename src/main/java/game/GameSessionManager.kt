/*
 * notifyAuthInfo compares and saves the login route, onEnterGameLobby feeds it the route from a
 * launch intent, and refreshGame and prepareLaunch drive the open club and its small window. The
 * interceptor is only held and named in the release log.
 */
package game

import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.UserMgr
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.utils.AuthUtil
import intercept.CommandInterceptor
import pip.PipManager

/** The game's login as the club sees it: stored (sns_info) when the game sends it, and handed to the open club. */
class GameSessionManager(private val context: Context, private val interceptor: CommandInterceptor?) {

    /** Stores the game's login (a route carrying the user's query); true when the user or login changed. */
    fun notifyAuthInfo(authInfo: String, initRouter: String, cmd: String): Boolean {
        val changed = UserMgr.getInstance().isUserInfoChange(authInfo, initRouter)
        // cmd is used only in this log line.
        TLog.i(TAG, "notifyAuthInfo $cmd changed=$changed")
        AuthUtil.saveGameInfo(context, initRouter)
        return changed
    }

    fun onEnterGameLobby(intent: Intent) {
        // No route in the intent means nothing is stored; a missing saved login is passed as an
        // empty string.
        val initRouter = intent.getStringExtra("init_router") ?: return
        notifyAuthInfo(AuthUtil.getSnsInfo() ?: "", initRouter, "enter_game_lobby")
    }

    /** The open club reloads with the new login. */
    fun refreshGame(initRouter: String, force: Boolean) {
        SNSFlutterActivity.sendToDart("refresh_game", mapOf("route" to initRouter, "force" to force))
    }

    /** The club opens full screen: the small window goes. */
    fun prepareLaunch() {
        PipManager.getInstance(context).closeWindow()
    }

    fun release() {
        TLog.i(TAG, "release, interceptor=${interceptor?.javaClass?.simpleName}")
    }

    private companion object {
        const val TAG = "GameSessionManager"
    }
}
