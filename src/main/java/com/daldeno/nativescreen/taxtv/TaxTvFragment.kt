package com.daldeno.nativescreen.taxtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.daldeno.AppState
import com.daldeno.nativescreen.querygrid.QuerySeed

class TaxTvFragment : Fragment() {

    interface Callback {
        fun openQuery(seed: QuerySeed)
    }

    private var screenView: TaxTvScreenView? = null
    private var hasResumedOnce = false

    /**
     * Where focus was when a card last opened a query grid. It outlives the view, so a new view
     * (after the fragment's view was destroyed) starts on the same card too.
     */
    private var lastSnapshot: TaxTvFocusSnapshot? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return TaxTvScreenView(requireContext(), AppState.apiBase.orEmpty(), lastSnapshot) { seed, snapshot ->
            lastSnapshot = snapshot
            (activity as? Callback)?.openQuery(seed)
        }.also {
            // The screen view keeps its own focus snapshot, so the framework neither saves nor
            // restores it with the fragment's hierarchy.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    fun restoreFocusFromChild() {
        // Posting waits until the view's pending layout has run, so focus can land on a laid-out
        // card. With no snapshot yet, the first card takes focus.
        view?.post { screenView?.focusSnapshot(lastSnapshot) }
    }

    override fun onResume() {
        super.onResume()
        // The first resume comes right after the view is created and the view focuses its first
        // card itself after loading, so focus is restored only on later resumes.
        if (hasResumedOnce) {
            view?.post { screenView?.focusSnapshot(lastSnapshot) }
        } else {
            hasResumedOnce = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) view?.post { screenView?.focusSnapshot(lastSnapshot) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runnables posted earlier may run after the view is gone; with the reference cleared they
        // do nothing.
        screenView = null
    }

    companion object {
        fun newInstance() = TaxTvFragment()
    }
}
