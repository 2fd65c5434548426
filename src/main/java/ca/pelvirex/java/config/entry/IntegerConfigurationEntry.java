/*
 * An integer setting read through ConfigurationEntry: the trimmed file text is parsed by
 * Integer.valueOf, so "12" gives 12 and text that is not a number throws NumberFormatException
 * from getValue.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

/**
 * An integer setting.
 */
public class IntegerConfigurationEntry extends ConfigurationEntry<Integer> {

    public IntegerConfigurationEntry(String name, Integer defaultValue, String description) {
        this(name, defaultValue, description, Relevance.Common);
    }

    public IntegerConfigurationEntry(String name, Integer defaultValue, String description, Relevance relevance) {
        super(name, defaultValue, description, relevance);
    }

    protected Integer parse(String text) {
        return Integer.valueOf(text);
    }

    /**
     * The default or set value must not be null, since the result of getValue is unboxed.
     */
    public int getIntValue() {
        return getValue();
    }
}
