/*
 * Persistent object with a name and a description, both set by the public constructor; the
 * protected no-argument constructor leaves them null for subclasses, and only the name is
 * readable, through Named.
 */
package ca.pelvirex.util;

import ca.pelvirex.repository.util.PersistentObjectImpl;

/**
 * A persistent object with a name and a description.
 */
public class NamedImpl extends PersistentObjectImpl implements Named {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected String description;

    protected NamedImpl() {
    }

    public NamedImpl(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }
}
