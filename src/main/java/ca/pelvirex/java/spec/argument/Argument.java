package ca.pelvirex.java.spec.argument;

/**
 * A command-line argument, given as "NAME value".
 */
public class Argument {

    final String name;
    final String description;
    private Object instanceValue;
    private boolean optional = false;

    Argument(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * The value used when the argument is not given.
     */
    public void setInstanceValue(Object value) {
        this.instanceValue = value;
    }

    public void setIsOptional() {
        this.optional = true;
    }

    boolean isRequired() {
        return !optional && instanceValue == null;
    }

    /**
     * Turns the text given into the argument's value; IllegalArgumentException when it can't.
     */
    Object parse(String text) {
        return text;
    }

    public boolean isProvided(ArgumentContext ctx) {
        return ctx.values.containsKey(this);
    }

    protected Object getValue(ArgumentContext ctx) {
        return isProvided(ctx) ? ctx.values.get(this) : instanceValue;
    }

    /**
     * The value, else the instance value, as a string; null when neither is there.
     */
    public String getValueAsString(ArgumentContext ctx) {
        Object value = getValue(ctx);
        return value == null ? null : value.toString();
    }

    public String getStringValue(ArgumentContext ctx) {
        return getValueAsString(ctx);
    }
}
