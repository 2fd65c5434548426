/*
 * Runs a command-line program: main instantiates the class in mainClass, lets it specify its
 * arguments, parses them and runs it. It exits with status 1 on bad arguments or on anything run
 * throws, and with 0 otherwise.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

/**
 * A command-line program. The subclass sets mainClass in its static block; main creates it,
 * parses the arguments it specifies, runs it and exits the JVM.
 */
public abstract class Application {

    /**
     * Must be set before main runs; main creates the instance through an accessible no-argument
     * constructor of that class.
     */
    protected static Class<? extends Application> mainClass;

    private final String description;

    protected Application(String description) {
        this.description = description;
    }

    protected abstract void specifyArguments(ArgumentSpecification spec);

    protected abstract void run(ArgumentContext ctx) throws Throwable;

    public static void main(String[] args) throws Exception {
        Application app = mainClass.newInstance();
        ArgumentSpecification spec = new ArgumentSpecification();
        app.specifyArguments(spec);
        ArgumentContext ctx;
        try {
            ctx = spec.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: " + mainClass.getName() + " - " + app.description);
            System.err.print(spec.usage());
            System.exit(1);
            // Not reached after System.exit, but lets the compiler treat ctx as assigned below.
            return;
        }
        try {
            app.run(ctx);
        } catch (Throwable t) {
            System.err.println(t.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
