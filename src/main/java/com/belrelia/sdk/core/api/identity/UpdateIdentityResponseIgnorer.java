package com.belrelia.sdk.core.api.identity;

import functions.SingleArgFunction;

import internal.LambdaBase;
import internal.Preconditions;

import java.io.InputStream;

import kotlin.Unit;

// Response reader for a request whose body is not needed
final class UpdateIdentityResponseIgnorer extends LambdaBase implements SingleArgFunction {
    /**
     * Stateless, so a single shared instance serves every updateIdentity request.
     */
    public static final UpdateIdentityResponseIgnorer INSTANCE = new UpdateIdentityResponseIgnorer();

    @Override // functions.SingleArgFunction
    public Object invoke(Object obj) {
        // Bridge for the untyped interface: any argument that is not an InputStream throws
        // ClassCastException. Returning Unit makes the request's result type Unit.
        invoke((InputStream) obj);
        return Unit.INSTANCE;
    }

    UpdateIdentityResponseIgnorer() {
        super(1);
    }

    public final void invoke(InputStream inputStream) {
        // A null stream fails this check; otherwise the body is left unread.
        Preconditions.checkParameterNotNull(inputStream, "it");
    }
}
