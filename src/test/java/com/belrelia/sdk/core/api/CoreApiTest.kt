/*
 * Robolectric tests that call the core API classes against a stub backend and check both the
 * parsed results and what the backend stored. Each test gets a fresh backend in setUp, which
 * points the SDK at its URL and sets identity token "identity-1" and an access token issued for
 * user u1; tearDown closes it. The backend keeps its data in maps keyed by that identity token,
 * and the assertions read those maps.
 */
package com.belrelia.sdk.core.api

import org.robolectric.RuntimeEnvironment
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.content.artists.ArtistsApi
import com.belrelia.sdk.core.api.content.venues.VenuesApi
import com.belrelia.sdk.core.api.identity.IdentityApi
import com.belrelia.sdk.core.api.notifications.NotificationsApi
import com.belrelia.sdk.core.base.models.proximity.AXSRegion
import com.belrelia.sdk.core.base.models.proximity.AXSRegionAction
import com.belrelia.sdk.core.models.AXSIdentity
import com.belrelia.sdk.core.models.Location
import com.belrelia.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreApiTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = StubBackend()
        AXSSDK.init(RuntimeEnvironment.getApplication(), backend.url)
        AXSSDK.identityToken = "identity-1"
        // A token the stub issued for u1; the 401 test relies on it not granting access to u2's
        // notifications.
        AXSSDK.accessToken = backend.issueToken("u1")
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun artistsAndVenuesAreReadById() {
        assertEquals("The Lantern Choir", ArtistsApi(AXSSDK).getArtistById("42").execute().data!!.name)
        val venue = VenuesApi(AXSSDK).getVenueById("12").execute().data!!
        assertEquals("Harbor Hall" to "Portland", venue.title to venue.city)
    }

    @Test
    fun anUnknownIdGivesTheServersError() {
        // The stub has no artist "404", so data stays null and error carries the HTTP code and the
        // body's errorCode and message.
        val response = ArtistsApi(AXSSDK).getArtistById("404").execute()
        assertNull(response.data)
        assertEquals(404, response.error!!.code)
        assertEquals("not_found" to "No artist 404", response.error!!.errorCode to response.error!!.message)
    }

    @Test
    fun identityAndLocationsAreStoredForTheIdentityToken() {
        val api = IdentityApi(AXSSDK)
        AXSSDK.userId = "u1"
        assertEquals(Unit, api.linkIdentity(AXSIdentity(userId = "u1", email = "ann@example.com")).execute().data)
        api.updateIdentity(AXSIdentity(deviceId = "device-9")).execute()
        // Worked numbers: the geofence's second value, -122.6, ends up as the posted location's
        // longitude, and its LatLng list becomes the region's coordinates, the first with
        // longitude -122.7.
        val fence = AXSRegion.Geofence(45.5, -122.6, listOf(AXSRegion.LatLng(45.6, -122.7)))
        api.postIdentityLocation(AXSRegionAction.Exit, AXSRegion("12", AXSRegion.Type.Venue, fence)).execute()
        api.updateLocationForIdentity(Location(1.5, 2.5, 1000L)).execute()

        assertEquals("ann@example.com", backend.core.namedLinks["identity-1"]!!.single().get("email").asString)
        assertEquals("device-9", backend.core.identities["identity-1"]!!.get("deviceId").asString)
        // Destructuring takes elements 0 and 1, so the stub must have kept the region post and the
        // location post in call order; a shorter list throws.
        val (regionPost, locationPost) = backend.core.locations["identity-1"]!!
        val region = regionPost.getAsJsonObject("region")
        assertEquals(2, region.get("action").asInt)
        assertEquals(-122.7, region.getAsJsonArray("coordinates")[0].asJsonObject.get("longitude").asDouble, 0.0)
        assertEquals(-122.6, regionPost.getAsJsonObject("location").get("longitude").asDouble, 0.0)
        assertEquals("u1", regionPost.getAsJsonObject("user").get("userId").asString)
        assertEquals(1000L, locationPost.get("timestamp").asLong)
    }

    @Test
    fun notificationsAreListedReadCountedAndDeleted() {
        // Three notifications with created times 1000, 3000 and 2000; the later ids show the first
        // added is n1 and the second is n2. Newest first at page size 2 gives pages [Show moved,
        // Parking], then [Doors open], then an empty page.
        backend.core.addNotification("u1", "Doors open", "Gate B", 1_000)
        backend.core.addNotification("u1", "Show moved", "Now at 8pm", 3_000)
        backend.core.addNotification("u1", "Parking", "Lot C", 2_000)
        val api = NotificationsApi(AXSSDK)

        val firstPage = api.getNotifications("u1", 1, 2, true).execute().data!!
        assertEquals(listOf("Show moved", "Parking"), firstPage.map { it.title })
        assertEquals(3_000L, firstPage[0].created!!.time)
        assertEquals(listOf("Doors open"), api.getNotifications("u1", 2, 2, true).execute().data!!.map { it.title })
        assertTrue(api.getNotifications("u1", 3, 2, true).execute().data!!.isEmpty())

        assertEquals("Gate B", api.getNotificationById("n1", "u1", true).execute().data!!.body)
        api.markNotificationAsRead("u1", "n1", true).execute()
        assertTrue(api.getNotificationById("n1", "u1", true).execute().data!!.read)
        // The count covers unread ones: 3 stored, n1 marked read gives 2, and deleting unread n2
        // gives 1.
        assertEquals(2, api.getNotificationsCount("u1", true).execute().data)
        api.deleteNotification("u1", "n2", true).execute()
        assertEquals(1, api.getNotificationsCount("u1", true).execute().data)
        assertEquals(404, api.getNotificationById("n2", "u1", true).execute().error!!.code)
    }

    @Test
    fun notificationsNeedTheOwnersBearerToken() {
        backend.core.addNotification("u2", "Private", "For u2", 1_000)
        val api = NotificationsApi(AXSSDK)
        // The token belongs to u1, so asking for u2's list is refused with 401.
        assertEquals(401, api.getNotifications("u2", 1, 10, false).execute().error!!.code)
    }

    @Test
    fun pushRegistrationIsStoredForTheAppAndIdentity() {
        val api = NotificationsApi(AXSSDK)
        assertEquals(Unit, api.registerForPushNotifications("push-7", "app-3", 11).execute().data)
        // Registrations are keyed by the pair of app id and identity token.
        val stored = backend.core.pushRegistrations["app-3" to "identity-1"]!!
        assertEquals("push-7", stored.get("pushToken").asString)
        assertEquals("com.belrelia.sdk.ui", stored.get("applicationName").asString)
    }
}
