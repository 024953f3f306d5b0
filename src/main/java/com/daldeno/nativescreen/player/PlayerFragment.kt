package com.daldeno.nativescreen.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import org.json.JSONObject

/**
 * Hosts one [PlayerScreenView] for an online title or a trailer. The host's pause, resume and
 * view teardown reach the view, and Back goes to the view first, so an open panel closes before
 * the player does.
 */
class PlayerFragment : Fragment() {

    interface Callback {
        fun onClosePlayer()
        fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int)
    }

    private var screenView: PlayerScreenView? = null

    /**
     * Added after the activity's own callback, so it runs first. Enabled only while the player is
     * resumed and shown, so a hidden player never takes Back from the screen above it.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val view = screenView ?: return
            if (!view.handleBackPressed()) callback()?.onClosePlayer()
        }
    }

    private fun callback(): Callback? = activity as? Callback

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val args = requireArguments()
        return PlayerScreenView(
            requireContext(),
            args.getString(ARG_MODE).orEmpty(),
            args.getLong(ARG_POST_ID),
            args.getString(ARG_TYPE),
            args.getString(ARG_TITLE),
            args.getInt(ARG_SEASON),
            args.getInt(ARG_PART),
            args.getString(ARG_TRAILER_URL),
            args.getString(ARG_SUBSCRIBER_STATUS),
            onClose = { callback()?.onClosePlayer() },
            onOpenEpisodes = { id, title, subscriberStatus, season, part ->
                callback()?.openEpisodesFromPlayer(id, title, subscriberStatus, season, part)
            },
        ).also {
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    override fun onResume() {
        super.onResume()
        screenView?.onHostResume()
        backCallback.isEnabled = !isHidden
    }

    override fun onPause() {
        backCallback.isEnabled = false
        screenView?.onHostPause()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        backCallback.isEnabled = !hidden && isResumed
        if (!hidden) view?.requestFocus()
    }

    override fun onDestroyView() {
        screenView?.release()
        screenView = null
        super.onDestroyView()
    }

    fun matchesPost(postId: Long): Boolean = arguments?.getLong(ARG_POST_ID) == postId

    fun switchEpisodeInPlace(season: Int, part: Int) {
        screenView?.switchEpisodeInPlace(season, part)
    }

    companion object {
        private const val ARG_MODE = "mode"
        private const val ARG_POST_ID = "post_id"
        private const val ARG_TYPE = "type"
        private const val ARG_TITLE = "title"
        private const val ARG_SEASON = "season"
        private const val ARG_PART = "part"
        private const val ARG_TRAILER_URL = "trailer_url"
        private const val ARG_SUBSCRIBER_STATUS = "subscriber_status"

        /**
         * [subscriberFlag] is the detail's flag (a Boolean, a string or JSON null); the view reads it
         * as text, and null skips its subscription check.
         */
        fun newInstance(
            mode: String,
            postId: Long,
            type: String?,
            title: String?,
            season: Int,
            part: Int,
            trailerUrl: String?,
            subscriberFlag: Any?,
        ): PlayerFragment = PlayerFragment().apply {
            arguments = bundleOf(
                ARG_MODE to mode,
                ARG_POST_ID to postId,
                ARG_TYPE to type,
                ARG_TITLE to title,
                ARG_SEASON to season,
                ARG_PART to part,
                ARG_TRAILER_URL to trailerUrl,
                ARG_SUBSCRIBER_STATUS to subscriberFlag?.takeIf { it != JSONObject.NULL }?.toString(),
            )
        }
    }
}
