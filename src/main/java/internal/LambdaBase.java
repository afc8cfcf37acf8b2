package internal;

import java.io.Serializable;

/**
 * Base of the hand-written lambda classes: it records how many arguments the lambda takes.
 */
public abstract class LambdaBase<R> implements Serializable {
    private final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    public int getArity() {
        return arity;
    }
}
