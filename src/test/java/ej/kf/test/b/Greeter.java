package ej.kf.test.b;

import java.util.function.Supplier;

/**
 * A shared interface of the test feature "b", equivalent to the one of "a".
 */
public interface Greeter extends Supplier<String> {

}
