package ca.pelvirex.repository;

/**
 * A connection to the object repository, with its transaction.
 */
public class ObjectRepositoryConnection {

    private final Transaction transaction;

    ObjectRepositoryConnection(ObjectRepository repository) {
        this.transaction = new Transaction(repository);
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
