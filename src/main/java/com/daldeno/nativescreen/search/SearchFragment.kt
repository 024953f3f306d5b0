/*
 * Hosts a search screen view built with the app's API base and passes each chosen id to the host
 * activity when it implements Callback. Focus is put back on the view's last focused element after
 * a later resume, after being unhidden, or when restoreFocusFromChild is called. Each restore is
 * posted so it runs after the view has had a chance to lay out.
 */
package com.daldeno.nativescreen.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.daldeno.AppState

class SearchFragment : Fragment() {

    interface Callback {
        fun openSingle(id: Long)
    }

    private var screenView: SearchScreenView? = null
    private var hasResumedOnce = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return SearchScreenView(requireContext(), AppState.apiBase.orEmpty()) { id ->
            (activity as? Callback)?.openSingle(id)
        }.also {
            // Turning off saving for the view and from its parent means the screen keeps no saved
            // view state when it is recreated.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    fun restoreFocusFromChild() {
        view?.post { screenView?.restoreLastFocus() }
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows view creation, so there is no earlier focus to restore; only
        // later resumes restore it.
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

    override fun onDestroyView() {
        super.onDestroyView()
        screenView = null
    }

    companion object {
        fun newInstance() = SearchFragment()
    }
}
