package ej.kf;

/**
 * This exception is thrown when a feature is unloaded while it is not loaded.
 */
public class UnknownFeatureException extends Exception {

}
