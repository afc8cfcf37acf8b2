/*
 * Runs the consent step of sign-up. It shows a description with links once the legal data has
 * loaded, and offers a reload button when loading failed. The checkbox writes straight into the
 * view model's consent flag, and the sign-up button starts the view model's loader. A second
 * observer follows that loader, covers the screen while it runs, and passes the finished result to
 * processAuthResult. model.init() runs before any listener is set, so workflow exists by the time
 * signUp can be clicked.
 */
package com.belrelia.sdk.ui.content.auth.signup.gdpr

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setWithUrlHandling
import com.belrelia.sdk.ui.base.utils.widgets.LinkTextView
import com.belrelia.sdk.ui.content.auth.base.BaseAuthFragment
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.template.AXSBanner

class GDPRAgreementFragment : BaseAuthFragment() {

    /**
     * Lazy, so the view model is first fetched in onViewCreated.
     */
    val model by lazy { getViewModel(GDPRAgreementViewModel::class, null) }

    init {
        configureFragment {
            setBotBarVisible(false)
            setLayout(R.layout.axs_auth_gdpr_agreement_fragment)
            setTitle(R.string.axs_gdpr_agreement_title)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, so a recreated view signs up with a fresh copy of the flow.
        model.init()

        requireView().findViewById<Button>(R.id.axsGdprAgreementSignUpBtn).setOnClickListener {
            model.signUp()
        }

        // signUp reads this value when the button is pressed.
        requireView().findViewById<CheckBox>(R.id.axsGdprAcceptedCheckbox).setOnCheckedChangeListener { _, isChecked ->
            model.gdprAccepted.value = isChecked
        }

        requireView().findViewById<Button>(R.id.axsLoadableScreenReloadBtn).setOnClickListener {
            model.reloadLegals()
        }

        // While loading, only the progress bar shows. After loading, the content shows if data
        // arrived, and otherwise the error group with its reload button shows.
        observe(model.legals, this) { state ->
            makeVisibleOrGone(requireView().findViewById<LinearLayout>(R.id.axsGdprAgreementContent),
                    !state.isLoading && state.data != null)
            makeVisibleOrGone(requireView().findViewById<Group>(R.id.axsLoadableScreenErrorGroup),
                    !state.isLoading && state.data == null)
            makeVisibleOrGone(requireView().findViewById<ProgressBar>(R.id.axsLoadableScreenProgress), state.isLoading)

            if (!state.isLoading && state.data != null) {
                // The description is formatted with two arguments, the region's web URL and the
                // privacy URL. Any tapped link opens the web page screen with that URL.
                setWithUrlHandling(
                    requireView().findViewById<LinkTextView>(R.id.axsGdprDescription), this,
                    getString(R.string.axs_gdpr_agreement_description, model.getAxsUrl(), state.data!!.privacyUrl)
                ) { url ->
                    getNavController().navigate(R.id.action_gdpr_agreement_to_web_page, WebPageViewModel(url, "", true))
                }
            }
        }

        observeLater(model.loader, this) { state ->
            makeVisibleOrGone(requireView().findViewById<View>(R.id.axsGdprAgreementTouchBlocker), state.isLoading)
            // The button and the progress indicator swap places while sign-up runs.
            makeVisibleOrInvisible(requireView().findViewById<Button>(R.id.axsGdprAgreementSignUpBtn), !state.isLoading)
            makeVisibleOrInvisible(requireView().findViewById<ProgressBar>(R.id.axsGdprAgreementProgress), state.isLoading)
            if (!state.isLoading && state.data != null) {
                // Passes the cloned workflow and the current legal data along with the result. The
                // lambda shows a warning banner when processAuthResult calls it.
                processAuthResult(model, state.data!!, model.workflow, model.legals.data) {
                    requireView().findViewById<AXSBanner>(R.id.axsGdprAgreementBanner)
                        .icon(R.drawable.axs_ic_toolbar_close)
                        .message(AXSBanner.Type.Warning, R.string.axs_app_unknown_error_action_close)
                        .show()
                }
            }
        }
    }

}
