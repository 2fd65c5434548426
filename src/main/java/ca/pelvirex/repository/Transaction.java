/*
 * Buffers one connection's saves and removes by key until commitTransaction hands them to the
 * repository. A later change to a key replaces an earlier one, so saving and then removing an
 * object removes it.
 */
package ca.pelvirex.repository;

import ca.pelvirex.repository.util.PersistentObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves and removes wait here until commitTransaction applies them; rollbackTransaction drops them.
 */
public class Transaction {

    private final ObjectRepository repository;
    private final Map<Long, PersistentObject> changes = new LinkedHashMap<Long, PersistentObject>();

    Transaction(ObjectRepository repository) {
        this.repository = repository;
    }

    public Long newKey() {
        return repository.nextKey();
    }

    public synchronized void save(PersistentObject object) {
        // The object's key must already be set, as PersistentObjectImpl.save does before calling
        // this.
        changes.put(object.getKey(), object);
    }

    public synchronized void remove(PersistentObject object) {
        changes.put(object.getKey(), null);
    }

    /**
     * The committed objects, in the order they were first committed.
     */
    public List<PersistentObject> getCommittedObjects() {
        return repository.getObjects();
    }

    public synchronized void commitTransaction() throws ObjectRepositoryException {
        try {
            repository.commit(changes);
        } finally {
            // Cleared even when the commit fails, so a failed commit's changes are not kept for a
            // retry.
            changes.clear();
        }
    }

    public synchronized void rollbackTransaction() {
        changes.clear();
    }
}
