package ej.kf.test.a;

import java.util.function.Supplier;

/**
 * A shared interface of the test feature "a".
 */
public interface Greeter extends Supplier<String> {

}
