package ej.kf;

/**
 * This exception is thrown when a feature was not built for the running kernel.
 */
public class IncompatibleFeatureException extends Exception {

}
