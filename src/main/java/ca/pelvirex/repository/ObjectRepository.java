/*
 * Holds the committed objects of the process in a map by key, loaded from var/repository.ser at
 * the first takeConnection and written back in full after each commit. Transactions reach it
 * through nextKey, getObjects and commit, each synchronized on the repository, so keys stay unique
 * and a commit is applied and written as one step. Returning a connection rolls back its
 * transaction, so what is not committed by then is dropped.
 */
package ca.pelvirex.repository;

import ca.pelvirex.repository.util.PersistentObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps committed objects in memory, by key, and writes them all to var/repository.ser (Java
 * serialization) at each commit, so that the next process started in the same folder finds them.
 */
public class ObjectRepository {

    private static final File STORE = new File("var/repository.ser");

    /**
     * Null until the first takeConnection; getObjects and commit assume it is loaded.
     */
    private Map<Long, PersistentObject> objects;
    private long nextKey = 1;

    public synchronized ObjectRepositoryConnection takeConnection() throws ObjectRepositoryException {
        if (objects == null) {
            objects = load();
            // Starts keys after the highest stored one, so with keys 1, 2 and 7 on disk the next
            // key is 8.
            for (Long key : objects.keySet()) {
                nextKey = Math.max(nextKey, key + 1);
            }
        }
        return new ObjectRepositoryConnection(this);
    }

    /**
     * Drops what the connection's transaction has not committed.
     */
    public void returnConnection(ObjectRepositoryConnection conn) {
        conn.getTransaction().rollbackTransaction();
    }

    synchronized Long nextKey() {
        return nextKey++;
    }

    synchronized List<PersistentObject> getObjects() {
        // A copy, so callers can iterate while another thread commits.
        return new ArrayList<PersistentObject>(objects.values());
    }

    /**
     * Applies the changes, a null value removing its key, and writes the store.
     */
    synchronized void commit(Map<Long, PersistentObject> changes) throws ObjectRepositoryException {
        for (Map.Entry<Long, PersistentObject> change : changes.entrySet()) {
            if (change.getValue() == null) {
                objects.remove(change.getKey());
            } else {
                objects.put(change.getKey(), change.getValue());
            }
        }
        try {
            // The whole map replaces the file each time, so the file holds every committed object,
            // not only the latest changes.
            STORE.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STORE));
            try {
                out.writeObject(objects);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ObjectRepositoryException("Could not write " + STORE, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, PersistentObject> load() throws ObjectRepositoryException {
        if (!STORE.exists()) {
            // A LinkedHashMap keeps objects in the order of their first commit, which getObjects
            // passes on.
            return new LinkedHashMap<Long, PersistentObject>();
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE));
            try {
                return (Map<Long, PersistentObject>) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new ObjectRepositoryException("Could not read " + STORE, e);
        }
    }
}
