/*
 * On first creation only, reads the AuthViewModel, which defaults to sign-in with no listener, and
 * navigates to sign-in or sign-up. It passes authState along so that the last auth screen can
 * report how the flow ended.
 */
package com.belrelia.sdk.ui.content.auth

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.content.auth.signin.SignInViewModel
import com.belrelia.sdk.ui.content.auth.signup.SignUpViewModel

/**
 * The entry of the auth screens: opens sign-in or sign-up, as its [AuthViewModel] says, in its place.
 */
class AuthFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment is recreated, the saved state is non-null and navigation is skipped,
        // because it already ran on first creation.
        if (savedInstanceState != null) return
        val model = getViewModel(AuthViewModel::class) { AuthViewModel(AuthViewModel.Mode.SignIn, null) }
        when (model.mode) {
            AuthViewModel.Mode.SignIn ->
                getNavController().navigate(R.id.action_axs_auth_to_sign_in, SignInViewModel(null, model.authState))
            AuthViewModel.Mode.SignUp ->
                getNavController().navigate(R.id.action_axs_auth_to_sign_up, SignUpViewModel(null, state = model.authState))
        }
    }
}
