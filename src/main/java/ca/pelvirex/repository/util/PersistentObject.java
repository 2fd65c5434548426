package ca.pelvirex.repository.util;

import ca.pelvirex.repository.Transaction;

/**
 * An object kept in the object repository under its key.
 */
public interface PersistentObject {
    public Long getKey();
    public void save(Transaction tx);
    public void remove(Transaction tx);
}
