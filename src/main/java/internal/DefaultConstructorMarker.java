package internal;

/**
 * Marks the constructor overloads that only exist to be called with {@code null}. Never instantiated.
 */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
