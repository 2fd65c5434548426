package ca.pelvirex.security.store;

import ca.pelvirex.repository.util.PersistentObjectImpl;
import ca.pelvirex.security.user.User;

import java.lang.reflect.Constructor;

/**
 * A part of a user's data, kept in the object repository with its owner.
 */
public class UserModuleImpl extends PersistentObjectImpl {

    private static final long serialVersionUID = 1L;

    private User owner;

    public User getOwner() {
        return owner;
    }

    /**
     * Makes a module of the given class, through its no-argument constructor, for owner.
     */
    public static <T extends UserModuleImpl> T createModule(Class<T> type, User owner) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T module = constructor.newInstance();
            ((UserModuleImpl) module).owner = owner;
            return module;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create a " + type.getName(), e);
        }
    }
}
