package com.daldeno.nativescreen.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.daldeno.AppState

class HistoryFragment : Fragment() {

    interface Callback {
        fun openSingle(postId: Long)
        fun openPlayerFromHistory(postId: Long, type: String?, title: String?, season: Int, part: Int)
        fun openAccount()
    }

    private var screenView: HistoryScreenView? = null
    private var hasResumedOnce = false

    /**
     * The grid's captureState() from the last destroyed view, handed to the next view as its
     * state, so the user comes back to the same card and page.
     */
    private var gridState: Bundle? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return HistoryScreenView(
            ctx = requireContext(),
            apiBase = AppState.apiBase.orEmpty(),
            state = gridState ?: savedInstanceState?.getBundle(KEY_GRID_STATE),
            onOpenSingle = { postId -> (activity as? Callback)?.openSingle(postId) },
            onOpenPlayer = { postId, kind, title, season, episode ->
                (activity as? Callback)?.openPlayerFromHistory(postId, kind, title, season, episode)
            },
            onRequireLogin = { (activity as? Callback)?.openAccount() },
        ).also {
            // The screen view keeps its own state through captureState(), so the framework
            // neither saves nor restores it with the fragment's hierarchy.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    fun restoreFocusFromChild() {
        // Posting waits until the view's pending layout has run, so focus can land on a laid-out
        // card.
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onResume() {
        super.onResume()
        // The first resume comes right after the view is created, so focus is restored only on
        // later resumes, when the user returns to this screen.
        if (hasResumedOnce) {
            view?.post { screenView?.restoreLastFocus() }
        } else {
            hasResumedOnce = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) view?.post { screenView?.restoreLastFocus() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        (screenView?.captureState() ?: gridState)?.let { outState.putBundle(KEY_GRID_STATE, it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        gridState = screenView?.captureState()
        // Runnables posted earlier may run after the view is gone; with the reference cleared they
        // do nothing.
        screenView = null
    }

    companion object {
        private const val KEY_GRID_STATE = "grid_state"

        fun newInstance() = HistoryFragment()
    }
}
