/*
 * Response reader for postIdentityLocation's request, which accepts the body stream without
 * reading it and yields Unit.
 */
package com.belrelia.sdk.core.api.identity;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Response reader for a request whose body is not needed
final class PostIdentityLocationResponseIgnorer extends Lambda implements Function1 {
    /**
     * One stateless instance serves every postIdentityLocation request.
     */
    public static final PostIdentityLocationResponseIgnorer INSTANCE = new PostIdentityLocationResponseIgnorer();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        // The argument is cast to InputStream, which throws ClassCastException for any other type;
        // the return value is always Unit.INSTANCE.
        invoke((InputStream) obj);
        return Unit.INSTANCE;
    }

    PostIdentityLocationResponseIgnorer() {
        super(1);
    }

    public final void invoke(InputStream inputStream) {
        // Fails fast on a null stream and otherwise does nothing with it.
        Intrinsics.checkNotNullParameter(inputStream, "it");
    }
}
