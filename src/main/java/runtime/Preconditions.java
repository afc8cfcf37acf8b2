package runtime;

/**
 * Null checks and equality for the template views' Java code.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void requireParameterNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }

    public static void throwNpe() {
        throw new NullPointerException();
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
