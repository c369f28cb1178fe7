/*
 * Runs the club launch with the assets switch served, so the club's package zip is downloaded,
 * checked and unzipped before the club opens. serve writes a reply folder holding the config, a
 * small zip with one asset file and a framework reply naming that zip's URL, size and checksum. It
 * then points the stub server at the folder and stores the login route as the game would have.
 * switchesBack serves a different config, waits for a refetch, and clears the stored route and the
 * unzip markers, so later tests start fresh.
 */
package com.alletia.flutter

import android.view.View
import android.widget.TextView
import com.alletia.cyriren.R
import com.alletia.cyriren.start.Start
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.EngineLoader
import com.alletia.flutter.engine.LoadingActivity
import com.alletia.flutter.im.SNSFlutterActivity
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/** The assets mode (switch GET_ASSETS_INFO in the served config): the club's package is downloaded first. */
@RunWith(RobolectricTestRunner::class)
class AssetsModeTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val quiet = PrintStream(OutputStream.nullOutputStream())
    private val route = "/club/home?env=1&openId=u1"

    /** Serves the config with the switches on (1397: the defaults plus GET_ASSETS_INFO) and a zip with its md5. */
    private fun serve(md5: String?): StubServer {
        val replies = tmp.newFolder("replies")
        // The zip lies under files/ in the reply folder, matching the /files/club.zip path the
        // framework reply points to.
        val zip = File(replies, "files/club.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("flutter_assets/"))
            it.putNextEntry(ZipEntry("flutter_assets/AssetManifest.json"))
            it.write("{}".toByteArray())
        }
        val stub = StubServer.start()
        File(replies, "config").mkdirs()
        File(replies, "config/clientkv.json").writeText("""{"kv":{"native_universal_cnf":"1397"},"md5":"on"}""")
        // Without a given md5 the real one is computed: each digest byte becomes two lowercase hex
        // digits, so the 16 MD5 bytes give 32 characters.
        val sum = md5 ?: MessageDigest.getInstance("MD5").digest(zip.readBytes()).joinToString("") { "%02x".format(it) }
        // The URL uses the port this stub was started on; fileSize is the zip's length in bytes.
        File(replies, "config/get_client_framework.json").writeText("""{"fileUrl":"https://localhost:${stub.port()}/files/club.zip",
            "md5":"$sum","fileSize":${zip.length()},"ext":"{\"separateAssets\":1}"}""")
        stub.setReplies(replies)
        // the game logged in before: the process start sets the user up and fetches the config
        MMKVUtil.init(RuntimeEnvironment.getApplication())
        MMKVUtil.encodeString("sns_info", route)
        return stub
    }

    @After
    fun switchesBack() {
        File(tmp.root, "replies/config/clientkv.json").writeText("""{"kv":{"native_universal_cnf":"1393"},"md5":"off"}""")
        var done = false
        PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), { _, _ -> done = true }, true, false)
        // Waiting up to 5 seconds for the refetch keeps the next test from starting while it is
        // still running.
        Start.waitFor({ done }, 5000)
        MMKVUtil.encodeString("sns_info", "")
        MMKVUtil.removeKeyContains { it.endsWith("_version_unzipped") }
    }

    @Test
    fun loadingShowsProgressAndTheClubOpensOnTheUnzippedPackage() {
        val stub = serve(null)
        val game = Start.launch(quiet)
        // The club is launched only after the engine loader reports ready, which must happen
        // within 5 seconds.
        assertTrue(Start.waitFor({ EngineLoader.isReady() }, 5000))

        val club = Start.launchClub(game, route, quiet)

        assertTrue(club is SNSFlutterActivity)
        val loading = Start.STARTED.first { it is LoadingActivity }
        // The loading activity stays in STARTED after the club opens, so its last progress text
        // can still be read: a finished download shows 100.00%.
        assertEquals("100.00%", loading.findViewById<TextView>(R.id.progressText)!!.text.toString())
        assertTrue(stub.requests().any { it.path == "/files/club.zip" })
        // localAssetsPath is where the package was unzipped; the manifest entry that serve wrote
        // must be there as a file.
        val assets = AssetsLoader.getInstance().readyAssetsInfo!!.localAssetsPath
        assertTrue(File(assets, "flutter_assets/AssetManifest.json").isFile)
    }

    @Test
    fun aWrongMd5ShowsTheErrorAndRetry() {
        // The served digest is not the zip's own, so the download fails its check.
        serve("0".repeat(32))
        val game = Start.launch(quiet)
        assertTrue(Start.waitFor({ EngineLoader.isReady() }, 5000))

        CyrirenSDK.launchClub(game, route)
        // The 1-second run builds whatever the launch started; single() then requires that this
        // was the loading activity alone.
        Start.runStarted(1000)
        val loading = Start.STARTED.single() as LoadingActivity
        val retry = loading.findViewById<View>(R.id.retryButton)!!
        assertTrue(Start.waitFor({ retry.visibility == View.VISIBLE }, 5000))
        assertEquals("Download failed(-1006), Please check the network and try again",
            loading.findViewById<TextView>(R.id.errorTips)!!.text.toString())
    }
}
