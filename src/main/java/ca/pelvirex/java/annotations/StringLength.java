package ca.pelvirex.java.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The longest text a field may hold.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface StringLength {
    int value();
}
