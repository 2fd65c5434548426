package ca.pelvirex.repository;

/**
 * Gives the process's one object repository.
 */
public class RepositoryManager {

    private static final ObjectRepository repository = new ObjectRepository();

    public static ObjectRepository getRepository() {
        return repository;
    }
}
