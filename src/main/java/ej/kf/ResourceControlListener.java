package ej.kf;

/**
 * Registered with {@link Kernel#addResourceControlListener(ResourceControlListener)} to follow the
 * resources that features use.
 */
public interface ResourceControlListener {

}
