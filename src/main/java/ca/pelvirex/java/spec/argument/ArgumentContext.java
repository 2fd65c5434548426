package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/**
 * The values given on a command line, by argument.
 */
public class ArgumentContext {
    final Map<Argument, Object> values = new HashMap<Argument, Object>();
}
