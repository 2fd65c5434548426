/*
 * A whole-number argument: parse turns text into an Integer and reports bad text as
 * IllegalArgumentException, which ArgumentSpecification.parse passes on, so Application prints the
 * usage.
 */
package ca.pelvirex.java.spec.argument;

/**
 * An argument whose value is a whole number.
 */
public class IntegerArgument extends Argument {

    IntegerArgument(String name, String description) {
        super(name, description);
    }

    Object parse(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " takes a number, not: " + text);
        }
    }

    public int getIntValue(ArgumentContext ctx) {
        return ((Number) getValue(ctx)).intValue();
    }
}
