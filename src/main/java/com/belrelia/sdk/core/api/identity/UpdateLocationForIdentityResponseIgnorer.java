package com.belrelia.sdk.core.api.identity;

import functions.SingleArgFunction;

import internal.LambdaBase;
import internal.Preconditions;

import java.io.InputStream;

import kotlin.Unit;

// Response reader for a request whose body is not needed
final class UpdateLocationForIdentityResponseIgnorer extends LambdaBase implements SingleArgFunction {
    /**
     * Stateless, so a single shared instance serves every updateLocationForIdentity request.
     */
    public static final UpdateLocationForIdentityResponseIgnorer INSTANCE = new UpdateLocationForIdentityResponseIgnorer();

    @Override // functions.SingleArgFunction
    public Object invoke(Object obj) {
        // Bridge for the untyped interface: any argument that is not an InputStream throws
        // ClassCastException. Returning Unit makes the request's result type Unit.
        invoke((InputStream) obj);
        return Unit.INSTANCE;
    }

    UpdateLocationForIdentityResponseIgnorer() {
        super(1);
    }

    public final void invoke(InputStream inputStream) {
        // A null stream fails this check; otherwise the body is left unread.
        Preconditions.checkParameterNotNull(inputStream, "it");
    }
}
