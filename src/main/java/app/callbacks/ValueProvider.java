/*
 * Declares one no-argument method that hands back an untyped value.
 */
package app.callbacks;

public interface ValueProvider {
    Object getValue2();
}
