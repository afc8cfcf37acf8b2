/*
 * Shows a non-cancelable COVID agreement dialog with tappable links, and records when the user
 * agreed for either an order or a user. The public overloads differ only in target (order or
 * user), optional dialog style, and callback type. The Kotlin lambda versions are hidden from Java
 * by @JvmSynthetic, while the others take Listener and SourceListener. Each builds a save lambda
 * for its target and passes it down to the private showAlert pair, which adapts the callbacks and
 * builds the dialog. CovidManager and UserRepository are fetched through their providers on each
 * use rather than held as fields.
 */
package com.belrelia.sdk.core.utils.covid

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.belrelia.sdk.core.R
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.utils.Listener
import com.belrelia.sdk.core.utils.SourceListener
import com.belrelia.sdk.core.utils.SpannableBuilder

@Suppress("UNUSED")
class CovidUIManager(
    private val covidManagerProvider: () -> CovidManager,
    private val userRepositoryProvider: () -> UserRepository
) {

    /**
     * Lets taps reach the clickable spans in the message; without LinkMovementMethod the links in
     * the message TextView would not respond. If the message view is not found, the dialog is
     * returned unchanged.
     */
    private fun enableHyperlinks(dialog: AlertDialog): AlertDialog {
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        return dialog
    }

//Checks COVID Prompt

    fun shouldShowCovidAgreement(order: AXSOrder) =
        covidManagerProvider().shouldShowCovidAgreement(order)

    /**
     * Both checks are delegated to a freshly provided CovidManager, so the answer depends only on
     * that manager's rules.
     */
    fun shouldShowCovidAgreement(user: User) = covidManagerProvider().shouldShowCovidAgreement(user)

//KOTLIN ONLY
    //Shows Covid Prompt without style
    @JvmSynthetic
    fun showAlert(
        context: Context,
        order: AXSOrder,
        onAgree: (() -> Unit)? = null,
        onNavigateToWebPage: (AlertDialog, String) -> Unit
    ) = showAlert(context, order, null, onAgree, onNavigateToWebPage)

    //Shows Covid Prompt with style
    @JvmSynthetic
    fun showAlert(
        context: Context,
        order: AXSOrder,
        @StyleRes defaultStyleResource: Int?,
        onAgree: (() -> Unit)? = null,
        onNavigateToWebPage: (AlertDialog, String) -> Unit
    ) {
        // The lambda captures the order and runs only when the agree button is pressed, receiving
        // the press time in milliseconds.
        showAlert(context, defaultStyleResource, onAgree, onNavigateToWebPage) { timestamp ->
            userRepositoryProvider().scheduleCovidAgreementSave(order, timestamp)
        }
    }

    //Shows Covid Prompt without style
    @JvmSynthetic
    fun showAlert(
        context: Context,
        user: User,
        onAgree: (() -> Unit)? = null,
        onNavigateToWebPage: (AlertDialog, String) -> Unit
    ) = showAlert(context, user, null, onAgree, onNavigateToWebPage)

    //Shows Covid Prompt with style
    @JvmSynthetic
    fun showAlert(
        context: Context,
        user: User,
        @StyleRes defaultStyleResource: Int?,
        onAgree: (() -> Unit)? = null,
        onNavigateToWebPage: (AlertDialog, String) -> Unit
    ) {
        // Same flow as the order version, but the agreement is scheduled for the user instead.
        showAlert(context, defaultStyleResource, onAgree, onNavigateToWebPage) { timestamp ->
            userRepositoryProvider().scheduleCovidAgreementSave(user, timestamp)
        }
    }

//JAVA & KOTLIN
    fun showAlert(
        context: Context,
        order: AXSOrder,
        onAgree: Listener<Unit>? = null,
        onNavigateToWebPage: SourceListener<AlertDialog, String>
    ) = showAlert(context, order, null, onAgree, onNavigateToWebPage)

    fun showAlert(
        context: Context,
        order: AXSOrder,
        @StyleRes defaultStyleResource: Int?,
        onAgree: Listener<Unit>? = null,
        onNavigateToWebPage: SourceListener<AlertDialog, String>
    ) {
        showAlert(context, defaultStyleResource, onAgree, onNavigateToWebPage) { timestamp ->
            userRepositoryProvider().scheduleCovidAgreementSave(order, timestamp)
        }
    }

    fun showAlert(
        context: Context,
        user: User,
        onAgree: Listener<Unit>? = null,
        onNavigateToWebPage: SourceListener<AlertDialog, String>
    ) = showAlert(context, user, null, onAgree, onNavigateToWebPage)

    fun showAlert(
        context: Context,
        user: User,
        @StyleRes defaultStyleResource: Int?,
        onAgree: Listener<Unit>? = null,
        onNavigateToWebPage: SourceListener<AlertDialog, String>
    ) {
        showAlert(context, defaultStyleResource, onAgree, onNavigateToWebPage) { timestamp ->
            userRepositoryProvider().scheduleCovidAgreementSave(user, timestamp)
        }
    }


    /**
     * Wraps the Kotlin lambdas as Listener objects so both overload families share one dialog
     * builder. A null onAgree becomes a listener that does nothing.
     */
    private fun showAlert(
        context: Context,
        @StyleRes defaultStyleResource: Int?,
        onAgree: (() -> Unit)?,
        onNavigateToWebPage: (AlertDialog, String) -> Unit,
        saveCovidPrompt: (Long) -> Unit
    ) {
        showAlert(
            context,
            defaultStyleResource,
            object : Listener<Unit> {
                override fun invoke(data: Unit) {
                    onAgree?.invoke()
                }
            },
            object : SourceListener<AlertDialog, String> {
                override fun invoke(source: AlertDialog, data: String) {
                    onNavigateToWebPage.invoke(source, data)
                }
            },
            saveCovidPrompt
        )
    }

    private fun showAlert(
        context: Context,
        @StyleRes dialogStyle: Int? = null,
        onAgree: Listener<Unit>?,
        onNavigateToWebPage: SourceListener<AlertDialog, String>,
        saveCovidPrompt: (Long) -> Unit
    ) {
        // Set once the dialog is shown; link clicks can only happen afterwards
        var dialog: AlertDialog? = null

        // The message is assembled in order: start text, terms link, separator, purchase link,
        // separator, liability link, end text. Each link gets its URL through a loader callback.
        // The liability link reuses the purchase agreement URL, inserted into the risk-assumption
        // format string. A null URL is dropped and causes no navigation, so onNavigateToWebPage
        // only sees non-null strings, paired with the shown dialog.
        val message = SpannableBuilder.newBuilder(context, textColor = ContextCompat.getColor(context, R.color.axsAlertLinkColor)) { onLinkClick ->
                onLinkClick.invoke { url -> url?.let { onNavigateToWebPage.invoke(dialog!!, it) } }
            }
            .text(R.string.axs_shared_covid_alert_message_start)
            .link(R.string.axs_shared_covid_alert_message_terms, covidManagerProvider()::loadTermsUrl)
            .text(R.string.axs_shared_covid_alert_message_separator_1)
            .link(R.string.axs_shared_covid_alert_message_purchase, covidManagerProvider()::loadPurchaseAgreementUrl)
            .text(R.string.axs_shared_covid_alert_message_separator_2)
            .link(R.string.axs_shared_covid_alert_message_liability) { callback -> covidManagerProvider().loadPurchaseAgreementUrl { url -> url?.let { context.getString(R.string.axs_shared_covid_alert_message_risk_assumption_format, it) }?.let { callback.invoke(it) } } }
            .text(R.string.axs_shared_covid_alert_message_end)
            .build()

        // A null style uses the context's default alert theme. Because the dialog is not
        // cancelable, back presses and outside taps do not close it, so the neutral button is the
        // only way out. Pressing it schedules the save with the current wall-clock time before
        // calling onAgree.
        val alert = (if (dialogStyle == null) AlertDialog.Builder(context) else AlertDialog.Builder(context, dialogStyle))
            .setTitle(R.string.axs_shared_covid_alert_title)
            .setCancelable(false)
            .setMessage(message)
            .setNeutralButton(R.string.axs_shared_covid_alert_btn) { _, _ ->
                saveCovidPrompt(System.currentTimeMillis())
                onAgree?.invoke(Unit)
            }
            .show()

        // This has to run after show(), because the message TextView exists only once the dialog
        // has been created.
        enableHyperlinks(alert)

        // The link-click handler built above reads this variable, so it must hold the shown
        // dialog.
        dialog = alert
    }
}
