/*
 * Carries an artist's id and name; either may be null.
 */
package com.belrelia.sdk.core.api.content.artists

data class ArtistsResponse(val id: String?, val name: String?)
