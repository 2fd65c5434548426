package ca.pelvirex.java.resource;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as one that is published as a resource.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Publish {
}
