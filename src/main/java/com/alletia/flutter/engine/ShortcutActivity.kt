/*
 * Handles a launcher shortcut by forwarding to another screen and then finishing itself. It takes
 * the intent's data URI, or falls back to a URI string saved under "sns_info". If neither is
 * present, it starts the game's launcher activity, if one is found. The URI is tagged with
 * game_scene=shortcut. It is then passed to CyrirenSDK.launchClub when the engine is ready and no
 * assets info is pending; otherwise it goes to SNSFlutterActivity. Exceptions are printed, and the
 * activity finishes either way.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.cyriren.utils.AbiUtil
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.report.ReportUtil

class ShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            var uri = intent.data
            if(uri == null) {
                val sns = MMKVUtil.decodeString("sns_info")
                // The reported event records whether a saved URI existed, with code "1" or "0".
                ReportUtil.reportEvent("ei", mapOf(
                    "name" to "shortcut_launch",
                    "code" to if(sns.isNotEmpty()) "1" else "0"
                ))
                if(sns.isNotEmpty()) uri = Uri.parse(sns)
                else {
                    val gameCls = AbiUtil.getGameActivityName(applicationContext)
                    Log.i("ShortcutActivity","start game activity :$gameCls")
                    // If no game activity name is found, nothing is started, but the activity
                    // still finishes.
                    gameCls?.apply {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.component = ComponentName(applicationContext,gameCls)
                        startActivity(intent)
                    }
                    finish()
                    return
                }
            }
            // If tagging fails, uri keeps its untagged value and the launch still goes ahead.
            try {
                uri = uri!!.buildUpon().appendQueryParameter("game_scene", "shortcut").build()
            }catch (ex:Throwable) {
                ex.printStackTrace()
            }
            // The direct club launch is used only when the engine is ready and AssetsLoader holds
            // no readyAssetsInfo.
            if(EngineLoader.isReady() && AssetsLoader.getInstance().readyAssetsInfo == null) {
                CyrirenSDK.launchClub(applicationContext,uri.toString())
            }else {
                val intent = Intent()
                intent.setPackage(applicationContext.packageName)
                intent.data = uri
                intent.action = Intent.ACTION_VIEW
                intent.setClass(this, SNSFlutterActivity::class.java)
                startActivity(intent)
            }
        } catch (ex:Throwable) {
            ex.printStackTrace()
        }
        // This runs after the normal path and after any caught exception, so the shortcut activity
        // never stays open.
        finish()
    }

    companion object
}
