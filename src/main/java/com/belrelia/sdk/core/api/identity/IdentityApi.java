/*
 * Builds POST requests to the Identity API that link or update an identity and report location or
 * region events. Each request carries a query map with the delegate's identity token under
 * BaseApi's access-token key, read when the request is built, and each response body is dropped by
 * a singleton reader that yields Unit. postIdentityLocation assembles its JSON body from nested
 * maps, while the other three serialize an object they are given. All four pass their request
 * through addRequiredParameters before returning it.
 */
package com.belrelia.sdk.core.api.identity;

import com.belrelia.sdk.core.api.ApiType;
import com.belrelia.sdk.core.api.AxsApiDelegate;
import com.belrelia.sdk.core.api.BaseApi;
import com.belrelia.sdk.core.base.models.proximity.AXSRegion;
import com.belrelia.sdk.core.base.models.proximity.AXSRegionAction;
import com.belrelia.sdk.core.models.AXSIdentity;
import com.belrelia.sdk.core.models.Location;
import com.belrelia.sdk.core.networking.AXSApiError;
import com.belrelia.sdk.core.networking.AXSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IdentityApi extends BaseApi<AxsApiDelegate> {
    private static final String ENDPOINT_LINK_IDENTITY = "identity/named";
    /**
     * postIdentityLocation and updateLocationForIdentity both post to this path, each with a
     * different body.
     */
    private static final String ENDPOINT_POST_IDENTITY_LOCATION = "identity/location";
    private static final String ENDPOINT_UPDATE_IDENTITY = "identity";
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public IdentityApi(AxsApiDelegate apiDelegate) {
        super(apiDelegate);
        Intrinsics.checkNotNullParameter(apiDelegate, "apiDelegate");
    }

    /**
     * Built anew on every call, so a token changed on the delegate is picked up by the next
     * request; the map always has exactly one entry.
     */
    private final HashMap<String, String> getQuery() {
        return MapsKt.hashMapOf(TuplesKt.to(getQUERY_ACCESS_TOKEN(), getApiDelegate().getIdentityToken()));
    }

    public final AXSRequest<Unit, AXSApiError> linkIdentity(AXSIdentity identity) {
        Intrinsics.checkNotNullParameter(identity, "identity");
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_LINK_IDENTITY);
        // Body is BaseApi's toJson of the identity; the reply is discarded by
        // LinkIdentityResponseIgnorer.
        return addRequiredParameters(new AXSRequest<>(buildUrl, AXSRequest.Method.POST, getQuery(), null, toJson(identity), null, LinkIdentityResponseIgnorer.INSTANCE, AXSRequest.Companion.getDefaultErrorReader(), null, null, 808, null));
    }

    public final AXSRequest<Unit, AXSApiError> postIdentityLocation(AXSRegionAction action, AXSRegion region) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(region, "region");
        // Top-level body: app, meta and region are always set, while location and user are added
        // only when their sources exist.
        HashMap payload = new HashMap();
        // clientId is the delegate's short client id, stored as an Integer.
        Map app = MapsKt.mapOf(TuplesKt.to("appId", getApiDelegate().getAppId()), TuplesKt.to("clientId", Integer.valueOf(getApiDelegate().getShortClientId())));
        // createdOn is in milliseconds, unlike the second-based timestamps in the region data.
        HashMap meta = MapsKt.hashMapOf(TuplesKt.to("createdOn", Long.valueOf(System.currentTimeMillis())));
        ArrayList vertices = null;
        AXSRegion.Geofence geofence = region.getGeofence();
        // Without a geofence the payload has no location key, and the region's coordinates list
        // ends up empty.
        if (geofence != null) {
            payload.put("location", MapsKt.mapOf(TuplesKt.to("longitude", Double.valueOf(geofence.getLongitude())), TuplesKt.to("latitude", Double.valueOf(geofence.getLatitude()))));
            Iterable<AXSRegion.LatLng> coordinates = geofence.getCoordinates();
            if (coordinates != null) {
                // Initial capacity is the size when coordinates is a Collection, otherwise 10.
                vertices = new ArrayList(CollectionsKt.collectionSizeOrDefault(coordinates, 10));
                for (AXSRegion.LatLng latLng : coordinates) {
                    // Each vertex reads the clock separately, so timestamps within one list can
                    // differ: readings of 5999 ms and 6000 ms become 5 and 6.
                    vertices.add(MapsKt.mapOf(TuplesKt.to("longitude", Double.valueOf(latLng.getLongitude())), TuplesKt.to("latitude", Double.valueOf(latLng.getLatitude())), TuplesKt.to("timestamp", Long.valueOf(System.currentTimeMillis() / 1000))));
                }
            }
        }
        // Covers both a missing geofence and a geofence with null coordinates, so the coordinates
        // entry is always a list, never null.
        if (vertices == null) {
            vertices = new ArrayList();
        }
        // Timestamps in the region payload are in seconds
        HashMap regionData = MapsKt.hashMapOf(TuplesKt.to("typeId", Integer.valueOf(region.getType().getValue())), TuplesKt.to("id", region.getId()), TuplesKt.to("action", Integer.valueOf(action.getValue())), TuplesKt.to("timestamp", Long.valueOf(System.currentTimeMillis() / 1000)), TuplesKt.to("coordinates", vertices));
        payload.put("app", app);
        payload.put("meta", meta);
        payload.put("region", regionData);
        // When the delegate returns null, the user key is left out entirely rather than sent as
        // null.
        String userId = getApiDelegate().getUserId();
        if (userId != null) {
            payload.put("user", MapsKt.hashMapOf(TuplesKt.to("userId", userId)));
        }
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_POST_IDENTITY_LOCATION);
        // Example: a geofence with two vertices and a known user id gives a body with location,
        // app, meta, region holding two coordinates, and user.
        return addRequiredParameters(new AXSRequest<>(buildUrl, AXSRequest.Method.POST, getQuery(), null, toJson(payload), null, PostIdentityLocationResponseIgnorer.INSTANCE, AXSRequest.Companion.getDefaultErrorReader(), null, null, 808, null));
    }

    public final AXSRequest<Unit, AXSApiError> updateIdentity(AXSIdentity identity) {
        Intrinsics.checkNotNullParameter(identity, "identity");
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_UPDATE_IDENTITY);
        // The only request here that also sends a header map, holding a single SDK version entry;
        // the body is BaseApi's toJson of the identity.
        return addRequiredParameters(new AXSRequest<>(buildUrl, AXSRequest.Method.POST, getQuery(), MapsKt.hashMapOf(TuplesKt.to("AXSSDK-Version", "4.15.4")), toJson(identity), null, UpdateIdentityResponseIgnorer.INSTANCE, AXSRequest.Companion.getDefaultErrorReader(), null, null, 800, null));
    }

    public final AXSRequest<Unit, AXSApiError> updateLocationForIdentity(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_POST_IDENTITY_LOCATION);
        // Same path as postIdentityLocation, but the body is whatever Location.toJson returns, not
        // BaseApi's toJson.
        return addRequiredParameters(new AXSRequest<>(buildUrl, AXSRequest.Method.POST, getQuery(), null, location.toJson(), null, UpdateLocationForIdentityResponseIgnorer.INSTANCE, AXSRequest.Companion.getDefaultErrorReader(), null, null, 808, null));
    }
}
