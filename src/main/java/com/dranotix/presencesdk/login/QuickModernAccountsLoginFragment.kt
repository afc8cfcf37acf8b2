/*
 * Builds a quick sign-in screen. The backend name passed in the arguments picks either the host or
 * the team variant of each string resource. That value is looked up in a localization map, its
 * wildcards are filled with the team display name, and it is drawn in the theme and branding
 * colours. onViewCreated must load those colours and lookup helpers before setupViews fills the
 * views. If the config enables auto quick login, the fragment then launches
 * ModernAccountsLoginActivity itself.
 */
package com.dranotix.presencesdk.login

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.dranotix.presencesdk.PresenceSDK
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.localization.LocalizationFacade
import com.dranotix.presencesdk.localization.LocalizationMap
import com.dranotix.presencesdk.localization.WildCardReplacer
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil
import com.dranotix.presencesdk.util.StringReader

class QuickModernAccountsLoginFragment : Fragment() {
    private val wildCardReplacer = WildCardReplacer()
    /**
     * Reads the team display name from ConfigManager on every call, so it needs the fragment to be
     * attached, since getTeamName uses requireContext.
     */
    private fun replaceWildCards(string: String): String {
        return wildCardReplacer.replace(
            string,
            getTeamName()
        )
    }

    /**
     * Called last in onViewCreated, so when autoQuickLogin is set the activity starts right after
     * the views were filled and styled.
     */
    private fun loginAutomaticallyIfEnabled() {
        val configManager = ConfigManager.getInstance(requireContext())
        if (configManager.autoQuickLogin) {
            startModernAccountsLogin()
        }
    }

    private fun getBackendName(): TMLoginApi.BackendName {
        // A missing arguments bundle, a missing key or a value of another type all fall back to
        // HOST; the key must match the one written by newInstance.
        val backendType = arguments?.getSerializable("BACKEND_TYPE")
        return (backendType as? TMLoginApi.BackendName) ?: TMLoginApi.BackendName.HOST
    }

    /**
     * Like the other three text getters, picks the host resource only for HOST and the team
     * resource for every other backend name; the result is then passed to
     * localizationMap.getString.
     */
    private fun getQuickLaunchInfoBody(): String {
        val backendName = getBackendName()
        return if (backendName == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_info_body)
        } else {
            stringReader.read(R.string.team_quick_launch_info_body)
        }
    }

    private fun getQuickLaunchInfoTitle(): String {
        return if (getBackendName() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_info_title)
        } else {
            stringReader.read(R.string.team_quick_launch_info_title)
        }
    }

    private fun getQuickLaunchSubtitle(): String {
        return if (getBackendName() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_subtitle)
        } else {
            stringReader.read(R.string.team_quick_launch_subtitle)
        }
    }

    private fun getTeamName(): String {
        return ConfigManager.getInstance(requireContext()).teamDisplayName
    }

    private fun getQuickLaunchTitle(): String {
        return if (getBackendName() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_title)
        } else {
            stringReader.read(R.string.team_quick_launch_title)
        }
    }

    /**
     * Launches ModernAccountsLoginActivity with the same backend name this fragment was created
     * for, under the extra "backend", plus "start_modern_accounts" set to true.
     */
    internal fun startModernAccountsLogin() {
        startActivity(Intent(requireActivity(), ModernAccountsLoginActivity::class.java).apply {
            putExtra("start_modern_accounts", true)
            putExtra("backend", getBackendName())
        })
    }

    private fun applyParentBackground() {
        requireView().findViewById<ConstraintLayout>(R.id.presence_sdk_parent_ql)
            .setBackgroundColor(brandingColor)
    }

    private fun applyCustomMessageStyle() {
        requireView().findViewById<LinearLayout>(R.id.presence_sdk_custom_msg_ql).run {
            (background as GradientDrawable).apply {
                // A black branding colour would make the stroke invisible, so use dark grey instead
                val color = if (brandingColor == Color.BLACK || brandingColor == ContextCompat.getColor(
                        requireContext(),
                        R.color.presence_sdk_black_pearl
                    )
                ) 0xFF404040.toInt() else brandingColor
                // dpToPx returns a density-scaled float that toInt truncates, e.g. 1 dp at density
                // 2.625 gives 2.625 and a 2 px stroke.
                setStroke(dpToPx(1F).toInt(), color)
                // Fades the branding colour towards transparent: with weight 0.75 each channel
                // keeps a quarter, e.g. 0xFF0000FF becomes about 0x40000040, giving a translucent
                // tinted panel.
                setColor(ColorUtils.blendARGB(brandingColor, Color.TRANSPARENT, 0.75F))
            }
        }
    }

    private fun setupSignInButton() {
        val teamDisplayName = getTeamName()
        // The label is a format resource that takes the team display name as its argument.
        requireView().findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql).text =
            getString(R.string.presence_sdk_sign_in_team_button_modern_accounts, teamDisplayName)
        styleSignInButton()
        requireView().findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql).setOnClickListener(SignInClickListener(this))
    }

    private fun styleSignInButton() {
        val buttonColor = PresenceSdkBrandingColor.getTicketColor(requireContext())
        val signInButton = requireView().findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql)
        signInButton.setTextColor(textColor)

        // SRC_IN keeps the selector's shape and alpha but replaces its colours with the ticket
        // colour; if the drawable cannot be loaded, the button background becomes null.
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.presence_sdk_action_buttons_events_selector
        )?.apply {
            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                buttonColor,
                BlendModeCompat.SRC_IN
            )
        }
        signInButton.background = drawable
    }

    private fun populateInfoBody() {
        val bodyString = getQuickLaunchInfoBody()
        val value = localizationMap.getString(bodyString)
        // A blank localized body hides the whole custom message container, including the border
        // set in applyCustomMessageStyle, not just the text view.
        if (value.isBlank()) {
            requireView().findViewById<LinearLayout>(R.id.presence_sdk_custom_msg_ql).visibility =
                View.GONE
        } else {
            // Wildcards are replaced before the HTML is parsed, so the replacement text goes
            // through the same markup parsing.
            val html = HtmlCompat.fromHtml(replaceWildCards(value), HtmlCompat.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<TextView>(R.id.presence_sdk_info_body_ql).apply {
                text = html
                // Must come after text is set, because handleUrlClicks rewrites the URL spans of
                // the text currently shown into spans that call UrlClickAction.
                handleUrlClicks(UrlClickAction(this@QuickModernAccountsLoginFragment))
                setTextColor(textColor)
                setLinkTextColor(Color.WHITE)
            }
        }
    }

    private fun populateInfoTitle() {
        val infoTitle = getQuickLaunchInfoTitle()
        val text = localizationMap.getString(infoTitle)
        requireView().findViewById<TextView>(R.id.presence_sdk_info_title_ql)
            .apply {
                this.text = replaceWildCards(text)
                setTextColor(textColor)
            }
    }

    private fun styleVersionPoweredBy() {
        requireView().findViewById<TextView>(R.id.presence_sdk_version_powered_by_ql)
            .setTextColor(textColor)
    }

    private fun populateSubtitle() {
        val subtitleString = getQuickLaunchSubtitle()
        val value = localizationMap.getString(subtitleString)
        requireView().findViewById<TextView>(R.id.presence_sdk_tv_subtitle_ql).apply {
            text = replaceWildCards(value)
            setTextColor(textColor)
        }
    }

    private fun populateTitle() {
        requireView().findViewById<TextView>(R.id.presence_sdk_tv_title_ql).apply {
            val titleString = getQuickLaunchTitle()
            val value = localizationMap.getString(titleString)
            text = replaceWildCards(value)
            setTextColor(textColor)
        }
    }

    private fun populateVersion() {
        requireView().findViewById<TextView>(R.id.presence_sdk_version_ql).apply {
            val versionNumber = PresenceSDK.getPresenceSDK(requireContext()).versionNumber
            text = "v$versionNumber"
            setTextColor(textColor)
        }
    }

    /**
     * Every step reads textColor, brandingColor, stringReader or localizationMap, so this may only
     * run after onViewCreated has assigned them.
     */
    private fun setupViews() {
        populateTitle()
        populateSubtitle()
        applyParentBackground()
        applyCustomMessageStyle()
        populateInfoTitle()
        populateInfoBody()
        styleVersionPoweredBy()
        populateVersion()
        setupSignInButton()
    }

    /**
     * Both colours stay 0 (transparent black) until onViewCreated reads them from the theme and
     * branding helpers.
     */
    private var textColor = 0
    private var brandingColor = 0
    /**
     * Assigned in onViewCreated; reaching any text getter before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stringReader: StringReader

    private lateinit var localizationMap: LocalizationMap

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.presence_sdk_quick_modern_accounts_activity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These four assignments must precede setupViews, which depends on all of them.
        textColor = PresenceSdkThemeUtil.getTheme(requireContext()).color
        brandingColor = PresenceSdkBrandingColor.getBrandingColor(context)
        stringReader = StringReader(requireContext())
        localizationMap = LocalizationFacade(requireContext()).buildLocalization()

        setupViews()
        loginAutomaticallyIfEnabled()
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

    companion object {

        /**
         * Stores the backend under "BACKEND_TYPE", the key getBackendName reads back; a fragment
         * created without this factory shows the HOST texts.
         */
        fun newInstance(backend: TMLoginApi.BackendName) =
            QuickModernAccountsLoginFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("BACKEND_TYPE", backend)
                }
            }}

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
