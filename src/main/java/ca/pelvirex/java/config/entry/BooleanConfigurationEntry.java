/*
 * A boolean setting read through ConfigurationEntry: the trimmed file text is parsed by
 * Boolean.valueOf, so only "true", in any case, gives true and any other text gives false.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

/**
 * A boolean setting.
 */
public class BooleanConfigurationEntry extends ConfigurationEntry<Boolean> {

    public BooleanConfigurationEntry(String name, Boolean defaultValue, String description) {
        this(name, defaultValue, description, Relevance.Common);
    }

    public BooleanConfigurationEntry(String name, Boolean defaultValue, String description, Relevance relevance) {
        super(name, defaultValue, description, relevance);
    }

    protected Boolean parse(String text) {
        return Boolean.valueOf(text);
    }

    /**
     * The default or set value must not be null here, since the result of getValue is unboxed.
     */
    public boolean getBooleanValue() {
        return getValue();
    }
}
