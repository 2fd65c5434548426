package ca.pelvirex.repository.util;

import ca.pelvirex.repository.Transaction;

import java.io.Serializable;

/**
 * A persistent object whose key is given at its first save.
 */
public class PersistentObjectImpl implements PersistentObject, Serializable {

    private static final long serialVersionUID = 1L;

    private Long key;

    public Long getKey() {
        return key;
    }

    public void save(Transaction tx) {
        if (key == null) {
            key = tx.newKey();
        }
        tx.save(this);
    }

    public void remove(Transaction tx) {
        tx.remove(this);
    }
}
