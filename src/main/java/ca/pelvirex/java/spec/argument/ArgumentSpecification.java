/*
 * Describes a program's arguments and parses a command line against them: specArg registers each
 * argument, parse reads name and value pairs into an ArgumentContext and then checks the required
 * ones, and usage lists them for an error message. Names are matched exactly, so the name given to
 * specArg must be written as it appears on the command line.
 */
package ca.pelvirex.java.spec.argument;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments a program takes, each given as "--name value".
 */
public class ArgumentSpecification {

    private final List<Argument> arguments = new ArrayList<Argument>();

    public Argument specArg(String name, String description) {
        return specArg(name, description, String.class);
    }

    /**
     * An Integer type gives an IntegerArgument.
     */
    public Argument specArg(String name, String description, Class type) {
        // Any other type, String included, gives a plain Argument whose value stays text.
        Argument arg = Integer.class.equals(type) ? new IntegerArgument(name, description)
                : new Argument(name, description);
        arguments.add(arg);
        return arg;
    }

    /**
     * IllegalArgumentException for an unknown name, a missing value or a missing required argument.
     */
    public ArgumentContext parse(String[] args) {
        ArgumentContext ctx = new ArgumentContext();
        // Reads two items at a time, so "a 1 b 2" puts 1 under a and 2 under b; a repeated name
        // keeps its last value.
        for (int i = 0; i < args.length; i += 2) {
            Argument arg = find(args[i]);
            if (arg == null) {
                throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("No value given for " + args[i]);
            }
            ctx.values.put(arg, arg.parse(args[i + 1]));
        }
        // Checked after all pairs are read, so their order doesn't matter; an argument that is
        // optional or has an instance value is never required.
        for (Argument arg : arguments) {
            if (arg.isRequired() && !arg.isProvided(ctx)) {
                throw new IllegalArgumentException("Missing required argument: " + arg.name);
            }
        }
        return ctx;
    }

    private Argument find(String name) {
        for (Argument arg : arguments) {
            if (arg.name.equals(name)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * A line for each argument, with its description.
     */
    public String usage() {
        StringBuilder usage = new StringBuilder();
        for (Argument arg : arguments) {
            usage.append("  ").append(arg.name).append(" VALUE\t").append(arg.description)
                    .append(arg.isRequired() ? "" : " (optional)").append('\n');
        }
        return usage.toString();
    }
}
