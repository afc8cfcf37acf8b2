/*
 * Shows the warning banner that auth entry-point screens use when sign-in is blocked. The banner
 * text joins a regular-font message with a bold action span, and clicking that span opens the
 * model's help URL in a browser. Each subclass supplies the model.
 */
package com.belrelia.sdk.ui.content.auth.base.entrypoint

import android.net.Uri
import com.belrelia.sdk.core.utils.SpannableBuilder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.ext.launchInBrowser
import com.belrelia.sdk.ui.content.auth.base.BaseAuthFragment
import com.belrelia.sdk.ui.template.AXSBanner

internal abstract class AuthEntryPointFragment : BaseAuthFragment() {
    protected abstract val model: AuthEntryPointViewModel

    protected fun showDistilError(banner: AXSBanner) {
        // The click handler runs later, on click, so it checks context again and does nothing if
        // the fragment has detached. Building the spannable uses context!!, so this method must
        // only be called while the fragment is attached.
        val messageData: () -> Unit = {
            context?.let { ctx ->
                ctx.launchInBrowser(Uri.parse(model.distilHelpUrl))
            }
        }
        // Calling reset() first clears any earlier banner state before the warning message, close
        // icon and show are applied.
        banner
            .reset()
            .message(
                type = AXSBanner.Type.Warning,
                message = SpannableBuilder.buildSpannable(
                    context!!,
                    listOf(
                        SpannableBuilder.SpanData(
                            string = getString(R.string.axs_app_distil_blocked_error_msg),
                            font = R.font.axs_sdk_font_regular
                        ),
                        SpannableBuilder.SpanData(
                            string = getString(R.string.axs_app_distil_blocked_error_action),
                            font = R.font.axs_sdk_font_bold,
                            onClick = messageData
                        )
                    )
                )
            )
            .icon(R.drawable.axs_ic_close)
            .show()
    }
}
