/*
 * Answers equality queries by scanning the committed objects, not the transaction's pending
 * changes, and keeps those of the given class whose named fields all equal the given values.
 * getObjects returns every match in commit order, and getObject returns the first or throws
 * NoSuchObjectException. Fields are read by reflection through findField, which searches the class
 * and then its superclasses. For a name ending in "Key", fieldValue falls back to the key of the
 * persistent object held in the field named without that ending.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the committed objects of a class whose fields all equal the values given. A field name
 * names a field of the class or of a superclass; a name ending in "Key" that names no field stands
 * for the key of the persistent object held in the field without that ending.
 */
public class JSQLQuery<T> implements QueryContext<T> {

    private final Class<T> type;
    private final String[] fields;
    private final Object[] values;

    private JSQLQuery(Class<T> type, String[] fields, Object[] values) {
        this.type = type;
        this.fields = fields;
        this.values = values;
    }

    public static <T> QueryContext<T> getObjectByFieldQuery(Class<T> type, String field, Object value) {
        return new JSQLQuery<T>(type, new String[] { field }, new Object[] { value });
    }

    /**
     * fields and values are paired by index, so they must have the same length.
     */
    public static <T> QueryContext<T> getObjectByFieldsQuery(Class<T> type, String[] fields, Object[] values) {
        return new JSQLQuery<T>(type, fields, values);
    }

    public List<T> getObjects(Transaction tx) throws ObjectRepositoryException {
        List<T> results = new ArrayList<T>();
        for (Object candidate : tx.getCommittedObjects()) {
            if (type.isInstance(candidate) && matches(candidate)) {
                results.add(type.cast(candidate));
            }
        }
        return results;
    }

    public T getObject(Transaction tx) throws ObjectRepositoryException {
        List<T> results = getObjects(tx);
        if (results.isEmpty()) {
            throw new NoSuchObjectException("No " + type.getSimpleName() + " found for "
                    + Arrays.asList(fields) + " = " + Arrays.asList(values));
        }
        return results.get(0);
    }

    private boolean matches(Object candidate) throws ObjectRepositoryException {
        for (int i = 0; i < fields.length; i++) {
            Object value = fieldValue(candidate, fields[i]);
            // Uses the stored value's equals, so the types must agree: a Long key never equals an
            // Integer value such as 5.
            if (value == null ? values[i] != null : !value.equals(values[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object candidate, String name) throws ObjectRepositoryException {
        try {
            Field field = findField(candidate.getClass(), name);
            if (field != null) {
                return field.get(candidate);
            }
            // For "ownerKey" with no field of that name, the field "owner" is read and its key
            // returned; a null holder matches only a null value.
            if (name.endsWith("Key")) {
                field = findField(candidate.getClass(), name.substring(0, name.length() - 3));
                if (field != null) {
                    PersistentObject held = (PersistentObject) field.get(candidate);
                    return held == null ? null : held.getKey();
                }
            }
        } catch (IllegalAccessException e) {
            throw new ObjectRepositoryException("Cannot read " + name, e);
        }
        // Reached when neither name resolves, so a misspelt field fails the whole query rather
        // than matching nothing.
        throw new ObjectRepositoryException("No field " + name + " in " + candidate.getClass().getName());
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Lets private fields be read.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
