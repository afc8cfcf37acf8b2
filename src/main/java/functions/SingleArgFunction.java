package functions;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function that Kotlin code can call as a {@code (P1) -> R} lambda.
 */
public interface SingleArgFunction<P1, R> extends Function1<P1, R> {
}
