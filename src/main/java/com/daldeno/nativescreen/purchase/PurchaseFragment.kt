package com.daldeno.nativescreen.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.daldeno.AppState

/** The purchase screen of the side menu: the plans, and the pay-link QR of the chosen one. */
class PurchaseFragment : Fragment() {

    interface Callback {
        /** Buying needs an account: the signed-out user is sent to the account screen. */
        fun openAccount()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return PurchaseScreenView(requireContext(), AppState.apiBase.orEmpty(), onRequireLogin = {
            (activity as? Callback)?.openAccount()
        }).also {
            // The screen keeps no saved state; it loads the plans afresh each time.
            it.isSaveEnabled = false
            it.isSaveFromParentEnabled = false
        }
    }

    companion object {
        fun newInstance() = PurchaseFragment()
    }
}
