/*
 * Holds a user's name and email address as a repository object; both are set only by the
 * constructor, have no setters, and toString gives the name alone.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.repository.util.PersistentObjectImpl;

/**
 * A user, kept in the object repository.
 */
public class User extends PersistentObjectImpl {

    private static final long serialVersionUID = 1L;

    private String name;
    private String email;

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String toString() {
        return name;
    }
}
