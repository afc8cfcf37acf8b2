/*
 * Whether a region was entered or left, coded as 1 or 2.
 */
package com.belrelia.sdk.core.base.models.proximity

enum class AXSRegionAction(val value: Int) { Enter(1), Exit(2) }
