/*
 * The checked failure of the object repository, optionally wrapping a cause such as an IOException
 * on the store file.
 */
package ca.pelvirex.repository;

/**
 * A failure of the object repository.
 */
public class ObjectRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectRepositoryException(String message) {
        super(message);
    }

    public ObjectRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
