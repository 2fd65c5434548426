/*
 * Makes a mailing list with one member and posts to it, through the object repository, which
 * keeps what is committed under var/ for the next program started in this folder (such as the
 * Listserv mailet run by examples/MailetHost.java).
 *
 *   java -cp "target/classes:target/lib/*" examples/MailListExample.java LIST NAME EMAIL
 */
import ca.pelvirex.mail.MailListImpl;
import ca.pelvirex.mail.MailListUser;
import ca.pelvirex.mail.MailUserModule;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.User;

public class MailListExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: MailListExample LIST NAME EMAIL");
            System.exit(1);
        }
        ObjectRepository repository = RepositoryManager.getRepository();
        ObjectRepositoryConnection conn = repository.takeConnection();
        try {
            Transaction tx = conn.getTransaction();
            User user = new User(args[1], args[2]);
            MailUserModule module = UserModuleImpl.createModule(MailUserModule.class, user);
            MailListImpl list = new MailListImpl(args[0], "The " + args[0] + " list");
            user.save(tx);
            module.save(tx);
            list.save(tx);
            list.addRecipient(module).save(tx);
            tx.commitTransaction();

            System.out.println("Members of " + list.getName() + ":");
            for (MailUserModule member : MailListUser.getUsersFor(list, tx)) {
                System.out.println("  " + member.getOwner().getName() + " <" + member.getOwner().getEmail() + ">");
            }
            list.sendEmail("Welcome to " + list.getName(), "The first message to " + list.getName(), args[2]);
            System.out.println("Posted to " + list.getName() + " from " + args[2]);
        } finally {
            repository.returnConnection(conn);
        }
    }
}
