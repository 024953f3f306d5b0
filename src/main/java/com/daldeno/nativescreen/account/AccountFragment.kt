package com.daldeno.nativescreen.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The account screen of the side menu: sign-in (QR, app code or password) while signed out, the
 * account, counters, playback settings and sign-out while signed in. It needs no Callback: the
 * screen reaches the menu through its activity.
 */
class AccountFragment : Fragment() {

    private var screenView: AccountScreenView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The activity itself, not a themed wrapper, so the screen's cast to MainActivity can open
        // the menu.
        return AccountScreenView(requireActivity()).also {
            // The screen reads the stored session and loads afresh each time, so the framework
            // neither saves nor restores its hierarchy.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
            screenView = it
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) view?.post { screenView?.requestInitialFocus() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runnables posted earlier may run after the view is gone; with the reference cleared they
        // do nothing.
        screenView = null
    }

    companion object {
        fun newInstance() = AccountFragment()
    }
}
