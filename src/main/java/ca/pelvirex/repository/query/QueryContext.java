package ca.pelvirex.repository.query;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

import java.util.List;

/**
 * A query over the objects of the repository.
 */
public interface QueryContext<T> {
    public List<T> getObjects(Transaction tx) throws ObjectRepositoryException;
    /**
     * The first object found; NoSuchObjectException when there is none.
     */
    public T getObject(Transaction tx) throws NoSuchObjectException, ObjectRepositoryException;
}
