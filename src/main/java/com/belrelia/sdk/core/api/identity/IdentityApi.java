package com.belrelia.sdk.core.api.identity;

import internal.DefaultConstructorMarker;
import internal.Preconditions;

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

import collections.CollectionUtils;
import collections.Maps;

/**
 * Builds POST requests to the Identity API. Every request carries the identity token as a query
 * parameter, and every response body is discarded.
 */
public final class IdentityApi extends BaseApi<AxsApiDelegate> {
    private static final String ENDPOINT_LINK_IDENTITY = "identity/named";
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
        Preconditions.checkParameterNotNull(apiDelegate, "apiDelegate");
    }

    /**
     * Returns a new map on each call, holding the delegate's identity token under the access-token
     * query key.
     */
    private final HashMap<String, String> getQuery() {
        return Maps.createHashMap(TuplesKt.to(getQUERY_ACCESS_TOKEN(), getApiDelegate().getIdentityToken()));
    }

    public final AXSRequest<Unit, AXSApiError> linkIdentity(AXSIdentity identity) {
        Preconditions.checkParameterNotNull(identity, "identity");
        LinkIdentityResponseIgnorer linkIdentityResponseIgnorer = LinkIdentityResponseIgnorer.INSTANCE;
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_LINK_IDENTITY);
        AXSRequest.Method method = AXSRequest.Method.POST;
        HashMap<String, String> query = getQuery();
        AXSRequest.Companion companion = AXSRequest.Companion;
        // The identity is serialized to JSON and sent as the request body.
        return addRequiredParameters(new AXSRequest<>(buildUrl, method, query, null, toJson(identity), null, linkIdentityResponseIgnorer, companion.getDefaultErrorReader(), null, null, 808, null));
    }

    /**
     * The payload has app, meta and region entries. A user entry is added only when the delegate
     * has a user id.
     */
    public final AXSRequest<Unit, AXSApiError> postIdentityLocation(AXSRegionAction action, AXSRegion region) {
        Preconditions.checkParameterNotNull(action, "action");
        Preconditions.checkParameterNotNull(region, "region");
        HashMap hashMap = new HashMap();
        Map createMap = Maps.createMap(TuplesKt.to("appId", getApiDelegate().getAppId()), TuplesKt.to("clientId", Integer.valueOf(getApiDelegate().getShortClientId())));
        // createdOn is in milliseconds, unlike the seconds used inside region; 5,250 ms here would
        // be 5 there.
        HashMap createHashMap = Maps.createHashMap(TuplesKt.to("createdOn", Long.valueOf(System.currentTimeMillis())));
        ArrayList arrayList = null;
        AXSRegion.Geofence geofence = region.getGeofence();
        Map location;
        // The center point is added only when the region has a geofence; otherwise the payload has
        // no location key.
        if (geofence != null && (location = Maps.createMap(TuplesKt.to("longitude", Double.valueOf(geofence.getLongitude())), TuplesKt.to("latitude", Double.valueOf(geofence.getLatitude())))) != null) {
            hashMap.put("location", location);
        }
        AXSRegion.Geofence geofence2 = region.getGeofence();
        if (geofence2 != null) {
            Iterable<AXSRegion.LatLng> coordinates = geofence2.getCoordinates();
            if (coordinates != null) {
                // Each vertex gets its own seconds timestamp, read inside the loop, so it can
                // differ from the region timestamp.
                arrayList = new ArrayList(CollectionUtils.collectionSize(coordinates, 10));
                for (AXSRegion.LatLng latLng : coordinates) {
                    arrayList.add(Maps.createMap(TuplesKt.to("longitude", Double.valueOf(latLng.getLongitude())), TuplesKt.to("latitude", Double.valueOf(latLng.getLatitude())), TuplesKt.to("timestamp", Long.valueOf(System.currentTimeMillis() / 1000))));
                }
            }
        }
        // With no geofence or no coordinates, coordinates is sent as an empty list rather than
        // left out.
        if (arrayList == null) {
            arrayList = new ArrayList();
        }
        // Timestamps in the region payload are in seconds
        HashMap createHashMap2 = Maps.createHashMap(TuplesKt.to("typeId", Integer.valueOf(region.getType().getValue())), TuplesKt.to("id", region.getId()), TuplesKt.to("action", Integer.valueOf(action.getValue())), TuplesKt.to("timestamp", Long.valueOf(System.currentTimeMillis() / 1000)), TuplesKt.to("coordinates", arrayList));
        hashMap.put("app", createMap);
        hashMap.put("meta", createHashMap);
        hashMap.put("region", createHashMap2);
        String userId = getApiDelegate().getUserId();
        // When getUserId returns null, the user key is left out of the payload altogether.
        if (userId != null) {
            hashMap.put("user", Maps.createHashMap(TuplesKt.to("userId", userId)));
        }
        PostIdentityLocationResponseIgnorer postIdentityLocationResponseIgnorer = PostIdentityLocationResponseIgnorer.INSTANCE;
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_POST_IDENTITY_LOCATION);
        AXSRequest.Method method = AXSRequest.Method.POST;
        HashMap<String, String> query = getQuery();
        AXSRequest.Companion companion = AXSRequest.Companion;
        return addRequiredParameters(new AXSRequest<>(buildUrl, method, query, null, toJson(hashMap), null, postIdentityLocationResponseIgnorer, companion.getDefaultErrorReader(), null, null, 808, null));
    }

    public final AXSRequest<Unit, AXSApiError> updateIdentity(AXSIdentity identity) {
        Preconditions.checkParameterNotNull(identity, "identity");
        UpdateIdentityResponseIgnorer updateIdentityResponseIgnorer = UpdateIdentityResponseIgnorer.INSTANCE;
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_UPDATE_IDENTITY);
        AXSRequest.Method method = AXSRequest.Method.POST;
        HashMap<String, String> query = getQuery();
        AXSRequest.Companion companion = AXSRequest.Companion;
        // This is the only identity request that adds the AXSSDK-Version header.
        return addRequiredParameters(new AXSRequest<>(buildUrl, method, query, Maps.createHashMap(TuplesKt.to("AXSSDK-Version", "4.15.4")), toJson(identity), null, updateIdentityResponseIgnorer, companion.getDefaultErrorReader(), null, null, 800, null));
    }

    public final AXSRequest<Unit, AXSApiError> updateLocationForIdentity(Location location) {
        Preconditions.checkParameterNotNull(location, "location");
        UpdateLocationForIdentityResponseIgnorer updateLocationForIdentityResponseIgnorer = UpdateLocationForIdentityResponseIgnorer.INSTANCE;
        // This shares the identity/location endpoint with postIdentityLocation, but sends the
        // Location's own JSON instead of the region payload.
        String buildUrl = buildUrl(ApiType.Identity, ENDPOINT_POST_IDENTITY_LOCATION);
        AXSRequest.Method method = AXSRequest.Method.POST;
        HashMap<String, String> query = getQuery();
        AXSRequest.Companion companion = AXSRequest.Companion;
        return addRequiredParameters(new AXSRequest<>(buildUrl, method, query, null, location.toJson(), null, updateLocationForIdentityResponseIgnorer, companion.getDefaultErrorReader(), null, null, 808, null));
    }
}
