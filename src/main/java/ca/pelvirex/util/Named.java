package ca.pelvirex.util;

/**
 * Something with a name.
 */
public interface Named {
    public String getName();
}
