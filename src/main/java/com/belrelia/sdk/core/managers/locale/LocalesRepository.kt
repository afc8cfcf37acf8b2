package com.belrelia.sdk.core.managers.locale

import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.BaseApi
import com.belrelia.sdk.core.networking.AXSRequest
import java.io.InputStreamReader
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * The user's region (from the device's country) and the legal pages that apply there.
 */
class LocalesRepository(apiDelegate: AxsApiDelegate) : BaseApi<AxsApiDelegate>(apiDelegate) {
    /**
     * The region is fixed when the repository is made: GB and SE have their own, and every other
     * country is US. JvmName keeps the getter from clashing with getRegion().
     */
    @get:JvmName("regionValue")
    val region: RegionData = when (Locale.getDefault().country) {
        "GB" -> RegionData.UK
        "SE" -> RegionData.SE
        else -> RegionData.US
    }

    fun getRegion(): RegionData = region

    /** Whether the user must be asked before marketing e-mails are sent (the EU rule). */
    fun needAskForMarketingConsent(): Boolean = region == RegionData.UK || region == RegionData.SE

    /** The legal pages of the region; null when they cannot be read. */
    suspend fun fetchSupportedLocales(): LegalData? = addRequiredParameters(AXSRequest(
        url = buildUrl(ApiType.Web, "locales"),
        method = AXSRequest.Method.GET,
        queryParams = mapOf("region" to region.name),
        responseReader = { gson.fromJson(InputStreamReader(it), LegalData::class.java) },
        error = AXSRequest.defaultErrorReader
    )).executeAsync().data

    /** The region's legal pages, and the health rules of its events with their purchase agreement. */
    data class LegalData(val privacyUrl: String, val termsUrl: String, val covidTermsUrl: String? = null, val covidPurchaseAgreementUrl: String? = null)

    /**
     * The locale only formats money, so VEGAS formats amounts as US does.
     */
    enum class RegionData(private val locale: Locale) {
        US(Locale.US), UK(Locale.UK), SE(Locale("sv", "SE")), VEGAS(Locale.US);

        /**
         * The path is the lowercased name, so UK gives a URL ending in /uk.
         */
        val axsWebUrl: String get() = "https://www.belrelia.example/${name.lowercase()}"

        fun getHelpUrl(): String = "$axsWebUrl/help"

        /** Amounts in the region's money, or in [currencyCode]'s when one is given. */
        fun getCurrencyFormat(currencyCode: String? = null): NumberFormat = NumberFormat.getCurrencyInstance(locale).apply {
            // Currency.getInstance throws for an unknown code. A null code keeps the locale's own
            // currency.
            currencyCode?.let { currency = Currency.getInstance(it) }
        }

        /** Whether sellers here pay their fees by card, which they choose (or add) before listing. */
        val isCreditCardAddingSupported: Boolean get() = this == US || this == VEGAS
    }
}
