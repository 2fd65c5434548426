/*
 * A string setting read through ConfigurationEntry, whose file text is used as getValue trims it,
 * so a value written as " abc " comes back as "abc".
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

/**
 * A string setting.
 */
public class StringConfigurationEntry extends ConfigurationEntry<String> {

    public StringConfigurationEntry(String name, String defaultValue, String description) {
        this(name, defaultValue, description, Relevance.Common);
    }

    public StringConfigurationEntry(String name, String defaultValue, String description, Relevance relevance) {
        super(name, defaultValue, description, relevance);
    }

    protected String parse(String text) {
        return text;
    }

    /**
     * Null when the default is null and neither setValue nor the file gives a value.
     */
    public String getStringValue() {
        return getValue();
    }
}
