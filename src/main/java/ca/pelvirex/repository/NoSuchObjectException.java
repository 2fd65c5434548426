package ca.pelvirex.repository;

/**
 * Thrown when a query that must find an object finds none.
 */
public class NoSuchObjectException extends ObjectRepositoryException {

    private static final long serialVersionUID = 1L;

    public NoSuchObjectException(String message) {
        super(message);
    }
}
