/*
 * Exercises three framework pieces: integer configuration entries read from a package XML
 * properties file, command-line argument specifications and the errors their parse raises, and
 * Security.runAs, which switches the current user and switches it back.
 */
package ca.pelvirex.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

public class FrameworkTest {

    @Test
    public void configurationTakesSetValueThenItsPackageFileThenDefault() throws Exception {
        // The test expects values for entries of package ca.pelvirex.java in this file, so it
        // writes the file as an XML properties file before any entry is made.
        File file = new File("etc/config/ca.pelvirex.java.xml");
        file.getParentFile().mkdirs();
        Properties values = new Properties();
        values.setProperty("fromFile", "7");
        OutputStream out = new FileOutputStream(file);
        values.storeToXML(out, null);
        out.close();

        IntegerConfigurationEntry entry = new IntegerConfigurationEntry("fromFile", 3, "in the file");
        // The file's 7 beats the default 3, so isDefault is false; setting the value to 3, equal
        // to the default, makes isDefault true.
        assertEquals(7, entry.getIntValue());
        assertFalse(entry.isDefault());
        entry.setValue(3);
        assertTrue(entry.isDefault());
        // A key that is absent from the file falls back to its own default, 5.
        assertEquals(5, new IntegerConfigurationEntry("notInFile", 5, "not in the file").getIntValue());
    }

    @Test
    public void argumentsMustBeKnownAndRequiredOnesGiven() {
        ArgumentSpecification spec = new ArgumentSpecification();
        spec.specArg("--host", "host");
        IntegerArgument port = (IntegerArgument) spec.specArg("--port", "port", Integer.class);
        // getIntValue gives 80 when --port is missing from the arguments, while isProvided still
        // reports false.
        port.setInstanceValue(80);
        ArgumentContext ctx = spec.parse(new String[] { "--host", "h" });
        assertEquals(80, port.getIntValue(ctx));
        assertFalse(port.isProvided(ctx));

        // Each parse must throw IllegalArgumentException with exactly the given message: required
        // --host missing, an unknown flag, and a port that is not a number.
        assertRefused(spec, "Missing required argument: --host", "--port", "81");
        assertRefused(spec, "Unknown argument: --bogus", "--host", "h", "--bogus", "x");
        assertRefused(spec, "--port takes a number, not: x", "--host", "h", "--port", "x");
    }

    private static void assertRefused(ArgumentSpecification spec, String message, String... args) {
        try {
            spec.parse(args);
            fail("accepted " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void runAsRestoresThePreviousUserAlsoOnAnException() {
        final User ann = new User("ann", "ann@example.org");
        // A one-element array lets the anonymous Runnable record which user was current inside
        // runAs.
        final User[] seen = new User[1];
        try {
            Security.runAs(ann, new Runnable() {
                public void run() {
                    seen[0] = Security.currentUser();
                    throw new IllegalStateException("handler failed");
                }
            });
            fail("exception lost");
        } catch (IllegalStateException e) {
        }
        assertSame(ann, seen[0]);
        // The exception thrown inside the Runnable escapes runAs, and the current user must still
        // be back to the default one.
        assertSame(Security.getDefaultUser(), Security.currentUser());
    }
}
