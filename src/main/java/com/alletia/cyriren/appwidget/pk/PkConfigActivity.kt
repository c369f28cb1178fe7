/*
 * Lets the user configure a PK home-screen widget by choosing a popularity or homestead PK type
 * and picking a player from a list fetched from the network. onCreate reads the widget id,
 * restores the stored type and uid from PkInfoReqService, wires the views and starts
 * loadPkSupportList, whose reply feeds updateListView and the adapter. The choice lives in
 * widgetType and selectedPlayer and is persisted through savePkPlayerInfo on each row tap and
 * again in saveAndFinish. Finishing sets RESULT_OK with the widget id and broadcasts a refresh to
 * UserActionReceiver. onPause also triggers this, so leaving the screen saves and closes it.
 */
package com.alletia.cyriren.appwidget.pk

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.UserActionReceiver
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.ReportUtil

import java.util.ArrayList

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat

@Suppress("DEPRECATION")
class PkConfigActivity : Activity() {

    companion object {
        private const val TAG = "PkConfigActivity"
    }

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; every save, result and
     * broadcast is keyed by it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * The one player shown as selected; it can be a placeholder that is not in the list (see
     * updateListView). Null until a list is shown or a row is tapped.
     */
    private var selectedPlayer: PK.PKPlayer? = null
    /**
     * Defaults to the popularity type; onCreate replaces it with the stored type and the radio
     * group changes it later. It picks which reply list updateListView shows and is saved together
     * with the uid.
     */
    private var widgetType = PK.PKWidgetType.FOR_POPULARITY_PK
    /**
     * Last successful reply, kept so that switching the widget type redraws from memory without
     * another request; null until the first success.
     */
    private var supportListReply: PK.PKSupportListReply? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingLayout: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var netErrorView: ViewGroup
    private lateinit var emptyView: TextView

    private lateinit var adapter: PkPlayerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Find the widget id from the intent.
        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )

        // Sets RESULT_OK with the id up front, so the widget host keeps the widget even if the
        // user leaves before confirming; a host drops a widget whose configuration returns a
        // cancelled result.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)

        ReportUtil.reportEvent(
            "pi", mapOf("name" to "pk_config")
        )
        try {
            setContentView(LayoutIds.POPULARITY_PK_CONFIG_LAYOUT)

            TLog.d(TAG, "request appWidgetId:$appWidgetId")
            // check widget id.
            if (appWidgetId == -1) {
                Toast.makeText(
                    this@PkConfigActivity.applicationContext,
                    "widget appId must not be empty", Toast.LENGTH_LONG)
                    .show()
                finish()
                return
            }
            // The stored info is read as a list: element 0 goes to PK.PKWidgetType.valueOf, so it
            // must be an exact constant name, or valueOf throws IllegalArgumentException and the
            // catch below logs it, leaving setup unfinished.
            var pkInfo =
                PkInfoReqService.getPKPlayerInfo(appWidgetId)
            if (pkInfo != null && pkInfo.isNotEmpty()) {
                widgetType = PK.PKWidgetType.valueOf(pkInfo[0])
            }
            // init radio checked
            val rgWidgetType = requireViewById<RadioGroup>(IdRes.RADIO_GROUP_LAYOUT)
            if (widgetType == PK.PKWidgetType.FOR_POPULARITY_PK) {
                rgWidgetType.check(IdRes.POPULARITY_PK_RADIO_BUTTON)
            } else {
                rgWidgetType.check(IdRes.HOMESTEAD_PK_RADIO_BUTTON)
            }
            // The listener is attached after the initial check() so restoring the saved type does
            // not run onWidgetTypeChanged before recyclerView and the adapter exist.
            rgWidgetType.setOnCheckedChangeListener { group, id ->
                onWidgetTypeChanged(group, id)
            }

            recyclerView = requireViewById(IdRes.PKLIST_RECYCLER_VIEW)
            val layoutManager = LinearLayoutManager(applicationContext)
            recyclerView.layoutManager = layoutManager
            val itemDecoration = DividerItemDecoration(
                recyclerView.context, layoutManager.orientation
            )
            recyclerView.addItemDecoration(itemDecoration)
            loadingLayout = requireViewById(IdRes.STATE_LOAD_INDICATOR_LAYOUT)
            progressBar = requireViewById(IdRes.GENE_PROGRESS_BAR)
            netErrorView = requireViewById(IdRes.STATE_LOAD_ERROR_LAYOUT)
            emptyView = requireViewById(IdRes.STATE_EMPTY_TIP)
            val confirmButton =
                requireViewById<ImageView>(IdRes.CONFIRM_BUTTON)
            confirmButton.setOnClickListener {
                onConfirmClicked()
            }
            val configTblLayout = requireViewById<View>(IdRes.CONFIGURE_TABLE_LAYOUT)
            ViewCompat.setOnApplyWindowInsetsListener(
                configTblLayout
            ) { view: View, windowInsetsCompat: WindowInsetsCompat ->
                applyInsets(
                    view,
                    windowInsetsCompat
                )
            }
            adapter = PkPlayerAdapter(
                emptyList<PK.PKPlayer>(),
                object : PkPlayerAdapter.OnPlayerClickListener {
                    // Clears the previous selection flag first so only the tapped player stays
                    // marked, saves the choice at once, then rebinds every row so the selected
                    // icons update.
                    override fun onPlayerClick(player: PK.PKPlayer) {
                        // 更新选中状态
                        selectedPlayer?.setSelected(false)
                        player.setSelected(true)
                        selectedPlayer = player
                        // 触发RecyclerView刷新
                        saveSelectInfo(selectedPlayer!!)
                        recyclerView.adapter!!.notifyDataSetChanged()
                    }
                })
            recyclerView.adapter = adapter
            // Started only after the adapter is attached, because the reply callback reaches
            // updateListView, which uses adapter.
            loadPkSupportList()
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    /**
     * Persists the widget id, the current widgetType and the player's uid. With no player the uid
     * is stored as "0", e.g. confirming before any list loads saves (id, current type, "0").
     */
    fun saveSelectInfo(selectedPlayer: PK.PKPlayer?) {
        TLog.d(
            TAG, "saveSelectInfo appWidgetId:" + appWidgetId
                    + " type:" + widgetType + " uid:" + selectedPlayer?.uid
        )
        val uid = selectedPlayer?.uid ?: "0"
        PkInfoReqService.savePkPlayerInfo(appWidgetId, widgetType, uid)
    }

    /**
     * Shows the spinner, then requests both player lists. Success needs code 0 and a body whose
     * pkPlayer is non-null; anything else shows the retry view. If both lists are empty the empty
     * tip is shown, otherwise null lists become empty ones before updateListView.
     */
    private fun loadPkSupportList() {
        showLoading(true)
        CoreNet.getInstance().postApi(
            "widget/pk_support_list",
            null, object : INetCallback<PK.PKSupportListReply> {
                override fun onResult(
                    code: Int, msg: String,
                    body: PK.PKSupportListReply?
                ) {
                    TLog.i(TAG, "code:$code")
                    if (code == 0 && body != null && body.pkPlayer != null) {
                        setNetErrorVisible(false)
                        supportListReply = body
                        if (body.pkPlayer.isNullOrEmpty() &&
                            body.homesteadPkPlayer.isNullOrEmpty()
                        ) {
                            showEmpty()
                        } else {
                            val pkPlayers: List<PK.PKPlayer> = body.pkPlayer ?: ArrayList()
                            val homesteadPkPlayers: List<PK.PKPlayer> = body.homesteadPkPlayer ?: ArrayList()
                            updateListView(pkPlayers, homesteadPkPlayers)
                        }
                    } else {
                        setNetErrorVisible(true)
                    }
                }
            },
            true
        )
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG, "onNewIntent")
    }

    /**
     * Leaving the screen for any reason saves the selection, broadcasts a refresh and finishes, so
     * this screen does not come back after a pause.
     */
    override fun onPause() {
        super.onPause()
        TLog.d(TAG, "onPause")
        saveAndFinish()
    }

    /**
     * Toggles the loader and spinner together and always hides the error and empty views; the
     * spinner is set indeterminate because no progress is reported.
     */
    fun showLoading(show: Boolean) {
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.setIndeterminate(true)
        netErrorView.visibility = View.GONE
        emptyView.visibility = View.GONE
    }

    /**
     * Reuses the loading container as the frame for the empty tip, with the spinner, error view
     * and list hidden.
     */
    fun showEmpty() {
        Log.d(TAG, "showEmpty")
        loadingLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        netErrorView.visibility = View.GONE
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    /**
     * The error view is shown and hidden together with the loading container. Tapping it retries
     * the request; the listener is set only when showing.
     */
    fun setNetErrorVisible(show: Boolean) {
        emptyView.visibility = View.GONE
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.visibility = View.GONE
        netErrorView.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            netErrorView.setOnClickListener {
                onRetryClicked()
            }
        }
    }

    /**
     * Chooses the list for the current widgetType and decides the selected player. The uid to
     * match is the signed-in user's uid unless stored info exists, in which case its element 1
     * wins; the first player with that uid is marked. Example: stored uid "42", no shown player
     * has it and selectedPlayer is still null, so a new placeholder PKPlayer with uid "42" becomes
     * selectedPlayer and a later save still stores "42".
     */
    fun updateListView(
        pkPlayers: List<PK.PKPlayer>,
        homesteadPKPlayers: List<PK.PKPlayer>
    ) {
        TLog.d(TAG, "updateListView appWidgetId:$appWidgetId selectInfo $selectedPlayer")
        try {
            val pkInfo = PkInfoReqService.getPKPlayerInfo(appWidgetId)
            val players = if (widgetType == PK.PKWidgetType.FOR_POPULARITY_PK) {
                pkPlayers
            } else {
                homesteadPKPlayers
            }
            var uid = UserMgr.getInstance().uid
            if (pkInfo != null && pkInfo.isNotEmpty()) {
                uid = pkInfo[1]
            }
            for (player in players) {
                if (player.uid == uid) {
                    player.setSelected(true)
                    selectedPlayer = player
                    break
                }
            }
            if (selectedPlayer == null) {
                // no player in the list matches, keep a placeholder with the uid
                selectedPlayer = PK.PKPlayer()
                selectedPlayer!!.uid = uid
                selectedPlayer!!.setSelected(true)
            }
            TLog.d(
                TAG, "after fix selectedPlayer uid:" + selectedPlayer?.uid
                        + ", my uid:" + UserMgr.getInstance().uid
            )
            adapter.updatePlayers(players)
        } catch (t: Throwable) {
            // Errors here are only printed; since updatePlayers is the last step, the previous
            // rows stay on screen.
            t.printStackTrace()
        }
    }

    /**
     * Any checked id other than the popularity button maps to the homestead type. Before the first
     * successful reply supportListReply is null, so both lists are empty and the adapter is
     * emptied.
     */
    private fun onWidgetTypeChanged(group: RadioGroup, id: Int) {
        val checkedType = if (id == IdRes.POPULARITY_PK_RADIO_BUTTON) {
            PK.PKWidgetType.FOR_POPULARITY_PK
        } else {
            PK.PKWidgetType.FOR_HOMESTEAD_PK
        }
        widgetType = checkedType
        TLog.d(TAG, "widgetType changed widgetType:$widgetType")
        val pkPlayers: List<PK.PKPlayer> = supportListReply?.pkPlayer ?: ArrayList()
        val homesteadPkPlayers: List<PK.PKPlayer> = supportListReply?.homesteadPkPlayer ?: ArrayList()
        updateListView(pkPlayers, homesteadPkPlayers)
    }

    private fun onConfirmClicked() {
        saveAndFinish()
    }

    /**
     * Pads the view by the system bar insets so its content clears the status and navigation bars,
     * and returns the insets unchanged.
     */
    private fun applyInsets(
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val inset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            inset.left, inset.top, inset.right,
            inset.bottom
        )
        return insets
    }

    private fun onRetryClicked() {
        loadPkSupportList()
    }

    /**
     * Called from the confirm button and from onPause. The finally block reports the result event
     * and finishes even when saving or the broadcast throws.
     */
    private fun saveAndFinish() {
        try {
            saveSelectInfo(selectedPlayer)
            // Make sure we pass back the original appWidgetId
            val intent = Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId
            )
            setResult(RESULT_OK, intent)
            // Explicit broadcast to UserActionReceiver carrying the refresh action, a "from" tag
            // and the widget id, so the receiver can redraw this widget with the saved choice.
            val intentReceiver = Intent(
                applicationContext,
                UserActionReceiver::class.java
            )
            intentReceiver.action = "com.alletia.cyriren.refresh_data"
            intentReceiver.putExtra("from", "pk_config")
            intentReceiver.putExtra("widgetId", appWidgetId)
            TLog.d(TAG, "notify refresh widget")
            sendBroadcast(intentReceiver)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        } finally {
            ReportUtil.reportEvent(
                "ei",
                mapOf("name" to "config_result")
            )
            finish()
        }
    }


    /**
     * Shows the player list and forwards row taps to OnPlayerClickListener; the list reference is
     * replaced by updatePlayers, not edited in place here.
     */
    class PkPlayerAdapter(
        private var players: List<PK.PKPlayer>,
        private val clickListener: OnPlayerClickListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val TYPE_AVATAR = 1
        }

        /**
         * Swaps the list and rebinds all rows, since there is no diff against the old list.
         */
        fun updatePlayers(pkPlayers: List<PK.PKPlayer>) {
            players = pkPlayers
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_AVATAR) {
                val view = inflater.inflate(LayoutIds.PK_DRAWER_ITEM_LAYOUT, parent, false)
                PlayerViewHolder(view)
            } else {
                val view = inflater.inflate(LayoutIds.NICKNAME_DRAWER_ITEM_LAYOUT, parent, false)
                NicknameViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val player = players[position]
            if (holder is PlayerViewHolder) {
                holder.bindPlayer(player)
            } else if (holder is NicknameViewHolder) {
                holder.bindPlayer(player)
            }
        }

        override fun getItemCount(): Int {
            return players.size
        }

        override fun getItemViewType(position: Int): Int {
            return TYPE_AVATAR
        }

        // 接口用来处理点击事件
        interface OnPlayerClickListener {
            fun onPlayerClick(player: PK.PKPlayer)
        }

        // ViewHolder 类
        inner class PlayerViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            private val context: Context
            private val nicknameView: TextView
            val avatarView: ImageView
            private val selectedIcon: ImageView
            private var boundPlayer: PK.PKPlayer? = null
            private val avatarSize: Int
            /**
             * Kept so a recycled holder can cancel its earlier avatar load before starting a new
             * one.
             */
            private var avatarTarget: com.bumptech.glide.request.target.CustomTarget<Bitmap>? = null

            /**
             * Uses the application context, so Glide requests from rows follow the application
             * lifecycle rather than the activity's; avatarSize in pixels sets both the decode size
             * and the corner radius.
             */
            init {
                context = view.context.applicationContext
                nicknameView = view.requireViewById(IdRes.NICKNAME_TEXT_VIEW)
                avatarView = view.requireViewById(IdRes.AVATAR_IMAGE_VIEW)
                selectedIcon = view.requireViewById(IdRes.PK_SELECTED_ICON)
                avatarSize = context.resources.getDimensionPixelSize(DimenRes.AVATAR_SIZE)
                view.setOnClickListener(this)
            }

            fun bindPlayer(player: PK.PKPlayer) {
                nicknameView.text = player.nickname
                boundPlayer = player
                selectedIcon.visibility = if (player.getSelected()) View.VISIBLE else View.GONE
                val avatarPath = players[adapterPosition].avatar
                // Clearing the old target stops a slow load for the previous player from setting
                // its bitmap on this reused row, and calls onLoadCleared.
                avatarTarget?.let { Glide.with(context).clear(it) }
                // Loads the avatar as a bitmap with full disk caching, decoded at avatarSize
                // square, center-cropped, then rounded with radius avatarSize. RGB_565 takes 2
                // bytes per pixel instead of 4: a 120-pixel avatar needs 120×120×2 = 28,800 bytes
                // instead of 57,600.
                val request = Glide.with(context).asBitmap()
                    .load(avatarPath)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .transform(CenterCrop(), RoundedCorners(avatarSize))
                avatarTarget = request.override(avatarSize, avatarSize)
                    .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                        ) {
                            avatarView.setImageBitmap(resource)
                        }

                        // The image is removed here, so a cleared bitmap is never drawn again.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            avatarView.setImageDrawable(placeholder)
                        }
                    })
            }

            /**
             * Reports the player stored by the last bindPlayer call, which runs before the row is
             * shown.
             */
            override fun onClick(v: View) {
                clickListener.onPlayerClick(boundPlayer!!)
            }
        }


        inner class NicknameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val nicknameView: TextView

            init {
                nicknameView = view.requireViewById(IdRes.NICKNAME_VIEW)
            }

            fun bindPlayer(player: PK.PKPlayer) {
                nicknameView.text = player.nickname
            }
        }
    }


}
