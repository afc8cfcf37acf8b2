package runtime;

/**
 * Base of the template views' hand-written lambda classes: it records how many arguments the lambda takes.
 */
public abstract class LambdaBase<R> extends kotlin.jvm.internal.Lambda<R> {
    protected LambdaBase(int arity) {
        super(arity);
    }
}
