package ca.pelvirex.repository.mapping;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotations on how fields map to the repository.
 */
public class JSQLFieldMapping {

    /**
     * A field that queries search on.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Searchable {
    }
}
