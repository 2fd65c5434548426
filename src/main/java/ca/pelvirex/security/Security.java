package ca.pelvirex.security;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.user.User;

/**
 * Knows which user the current thread runs as.
 */
public class Security {

    private static final User DEFAULT_USER = new User("default", null);
    private static final ThreadLocal<User> currentUser = new ThreadLocal<User>();

    /**
     * The user of runAs on this thread, else the default user.
     */
    public static User currentUser() {
        User user = currentUser.get();
        return user == null ? DEFAULT_USER : user;
    }

    /**
     * A user with no email.
     */
    public static User getDefaultUser() {
        return DEFAULT_USER;
    }

    /**
     * The stored user with that email; SecurityException when there is none.
     */
    public static User getUserByEmail(String email) {
        ObjectRepository repository = RepositoryManager.getRepository();
        ObjectRepositoryConnection conn = null;
        try {
            conn = repository.takeConnection();
            return JSQLQuery.getObjectByFieldQuery(User.class, "email", email).getObject(conn.getTransaction());
        } catch (ObjectRepositoryException e) {
            throw new SecurityException("No user for " + email, e);
        } finally {
            if (conn != null) {
                repository.returnConnection(conn);
            }
        }
    }

    /**
     * Runs task as user, then restores the previous user, also when task throws.
     */
    public static void runAs(User user, Runnable task) {
        User previous = currentUser.get();
        currentUser.set(user);
        try {
            task.run();
        } finally {
            currentUser.set(previous);
        }
    }
}
