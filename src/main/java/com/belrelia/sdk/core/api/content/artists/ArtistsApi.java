/*
 * Builds the GET request that fetches one artist record by id from the Web API and turns its JSON
 * reply into an ArtistsResponse. configureGson adds a Date deserializer and an arrays type adapter
 * factory to the builder, and the parser class inside getArtistById reads the body through
 * getGson(). The request is only assembled and returned here, and running it is up to the caller.
 */
package com.belrelia.sdk.core.api.content.artists;

import com.belrelia.sdk.core.api.ApiType;
import com.belrelia.sdk.core.api.AxsApiDelegate;
import com.belrelia.sdk.core.api.BaseApi;
import com.belrelia.sdk.core.event.models.ArraysTypeAdapterFactory;
import com.belrelia.sdk.core.http.serializers.DateDeserializer;
import com.belrelia.sdk.core.networking.AXSApiError;
import com.belrelia.sdk.core.networking.AXSRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ArtistsApi extends BaseApi<AxsApiDelegate> {
    /**
     * Path template with a single %s slot; getArtistById passes artistId to buildUrl as the only
     * argument after it.
     */
    private static final String ENDPOINT_GET_ARTIST_BY_ID = "performers/%s";
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Holds no members; the marker argument is ignored and this constructor simply delegates
         * to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public ArtistsApi(AxsApiDelegate apiDelegate) {
        super(apiDelegate);
        Intrinsics.checkNotNullParameter(apiDelegate, "apiDelegate");
    }

    @Override // com.belrelia.sdk.core.api.BaseApi
    protected GsonBuilder configureGson(GsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // The superclass setup runs first on the same builder and its return value is dropped; the
        // registrations below add to that builder, and because each chained call returns the
        // builder itself, that same builder is returned.
        super.configureGson(builder);
        GsonBuilder registerTypeAdapterFactory = builder.registerTypeAdapter(Date.class, new DateDeserializer()).registerTypeAdapterFactory(new ArraysTypeAdapterFactory());
        Intrinsics.checkNotNullExpressionValue(registerTypeAdapterFactory, "super.configureGson(buil…raysTypeAdapterFactory())");
        return registerTypeAdapterFactory;
    }

    public final AXSRequest<ArtistsResponse, AXSApiError> getArtistById(String artistId) {
        Intrinsics.checkNotNullParameter(artistId, "artistId");
        // Reads the response body as an ArtistsResponse
        final class ArtistResponseParser extends Lambda<ArtistsResponse> implements Function1<InputStream, ArtistsResponse> {
            ArtistResponseParser() {
                super(1);
            }

            @Override // kotlin.jvm.functions.Function1
            public final ArtistsResponse invoke(InputStream inputStream) {
                Intrinsics.checkNotNullParameter(inputStream, "s");
                // The InputStreamReader uses the platform default charset, and Gson maps the whole
                // JSON document onto ArtistsResponse; malformed JSON surfaces as a Gson exception
                // from this call.
                return ArtistsApi.this.getGson().fromJson(new JsonReader(new InputStreamReader(inputStream)), ArtistsResponse.class);
            }
        }
        String buildUrl = buildUrl(ApiType.Web, ENDPOINT_GET_ARTIST_BY_ID, artistId);
        // A GET with no query map, header map or body, the slots IdentityApi fills for its POSTs.
        // Successful bodies go through the parser above and errors through the default error
        // reader, and addRequiredParameters sees the request before it is returned.
        return addRequiredParameters(new AXSRequest<>(buildUrl, AXSRequest.Method.GET, null, null, null, null, new ArtistResponseParser(), AXSRequest.Companion.getDefaultErrorReader(), null, null, 828, null));
    }
}
