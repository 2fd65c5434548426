package ca.pelvirex.mail;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.store.UserModuleImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * User module holding the mail lists a user is subscribed to
 */
@Publish
public class MailUserModule extends UserModuleImpl
{
    /**
     * The mail lists are held in a field, so changing it changes the serialised form.
     */
    private static final long serialVersionUID = 1L;
    /** The list of mail lists the user is subscribed to */
    private final List<MailListImpl> mailLists = new ArrayList<MailListImpl> ();
    /**
     * Always false: final and set here.
     */
    private final boolean confirmed = false;

    protected MailUserModule ()
    {  
    }

    /**
     * Returns the internal list, not a copy.
     */
    public Collection getMailLists ()
    {
        return mailLists;
    }
}
