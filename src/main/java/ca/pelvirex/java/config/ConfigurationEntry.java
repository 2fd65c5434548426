package ca.pelvirex.java.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A named setting. Its value is the one given to setValue, else the entry's name looked up in
 * etc/config/PACKAGE.xml (java.util.Properties XML, relative to the working directory), where
 * PACKAGE is the package of the class that declares the entry, else the default.
 */
public abstract class ConfigurationEntry<T> {

    private static final Logger log = Logger.getLogger(ConfigurationEntry.class);

    /** The values of each file read, by its path, so that each file is read once */
    private static final Map<String, Properties> fileValues = new HashMap<String, Properties>();

    public enum Relevance { Required, Common }

    private final String name;
    private final String configFile;
    private T defaultValue;
    private T value;
    private boolean valueSet = false;

    protected ConfigurationEntry(String name, T defaultValue, String description, Relevance relevance) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.configFile = "etc/config/" + declaringPackage() + ".xml";
    }

    /**
     * The package of the first caller outside the entry classes: the class that declares it.
     */
    private static String declaringPackage() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String cls = frame.getClassName();
            if (!cls.startsWith(ConfigurationEntry.class.getPackage().getName())) {
                return cls.substring(0, cls.lastIndexOf('.'));
            }
        }
        return "";
    }

    protected abstract T parse(String text);

    protected T getValue() {
        if (valueSet) {
            return value;
        }
        String text = getFileValues(configFile).getProperty(name);
        return text == null ? defaultValue : parse(text.trim());
    }

    private static synchronized Properties getFileValues(String configFile) {
        Properties values = fileValues.get(configFile);
        if (values == null) {
            values = new Properties();
            fileValues.put(configFile, values);
            File file = new File(configFile);
            if (file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        values.loadFromXML(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    log.warn("Could not read " + configFile, e);
                }
            }
        }
        return values;
    }

    public void setValue(T value) {
        this.value = value;
        this.valueSet = true;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isDefault() {
        T current = getValue();
        return current == null ? defaultValue == null : current.equals(defaultValue);
    }
}
