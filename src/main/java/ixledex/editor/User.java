/*
 * Holds a project's user name and email and stores them as a small tag tree in the project
 * bundle's user stream. Reading clears both fields, then runs a tag parser that calls back into
 * parseTag, so stored values pass through the same setters as any other change. Writing emits a
 * user tag with optional userName and userEmail children. Both directions pick JSON or XML the
 * same way: by whether the stream path ends in user.json, ignoring case. Every real change tells
 * the project's notifier and asks its repository to sync the user.
 */
package ixledex.editor;

import ixledex.tool.plugin.settings.Attrib;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * User handles user settings (user name and email).
 */
public class User implements ITagParser<User.Tag, Attrib>
{
    private final Project project;

    /**
     * Both fields stay null until set or read; write leaves out a null field, so after a reload it
     * is null again.
     */
    private String userName;
    private String userEmail;

    public static final String DEFAULT_USER_NAME  = "user";
    public static final String DEFAULT_USER_EMAIL = "user@unknown.com";

    public static final String JSON_EXT = "user.json";
    public static final String XML_EXT  = "user.xml";

    User(Project project)
    {
        this.project = project;
    }

    /**
     * Clears both fields before a read so values missing from the stream don't survive from
     * earlier; it notifies even when both were already null.
     */
    private void reset()
    {
        userName = null;
        userEmail = null;
        notifyChange();
    }

    /**
     * Runs on every real change: listeners hear a User settings change, then the repository syncs
     * the user. A read of a stream holding both tags fires this three times, once for the reset
     * and once per setter.
     */
    private void notifyChange()
    {
        project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.User);
        project.getRepository().syncUser();
    }

    /** @return true if user is valid. */
    public final boolean isValid()
    {
        // Empty strings count as unset: a name of "" makes the user invalid even when an email is
        // set.
        return userName != null && userEmail != null && userName.length() > 0 && userEmail.length() > 0;
    }

    /** Set user name. */
    public final void setUserName(String userName)
    {
        // Objects.equals handles nulls, so setting the current value again, null included, sends
        // no notification.
        if(!Objects.equals(this.userName, userName))
        {
            this.userName = userName;
            notifyChange();
        }
    }

    /** @return user name. */
    public final String getUserName()
    {
        return userName;
    }

    /** Set user email. */
    public final void setUserEmail(String userEmail)
    {
        if(!Objects.equals(this.userEmail, userEmail))
        {
            this.userEmail = userEmail;
            notifyChange();
        }
    }

    /** @return user email. */
    public final String getUserEmail()
    {
        return userEmail;
    }

    /**
     * Write to user settings stream, as JSON or XML depending on stream path.
     */
    public final void write() throws IOException
    {
        Stream stream = project.getBundle().getUserStream();
        ITagWriter writer;
        // The path is lowercased before the suffix check, so a path ending in User.JSON picks
        // JSON; any other path falls back to XML.
        if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
        {
            writer = new JsonWriter(stream.openOut());
        } else
        {
            writer = new XmlWriter(stream.openOut());
        }
        // The writer is closed in finally, so the output is released even if writing fails
        // partway.
        try
        {
            write(writer);
        } finally
        {
            writer.close();
        }

    }

    private void write(ITagWriter writer) throws IOException
    {
        writer.writeTag(User.Tag.user);
        {
            if (userName != null)
            {
                writer.writeTag(User.Tag.userName);
                writer.writeTagAttribute(Attrib.value, userName);
                writer.endTag();
            }
            if (userEmail != null)
            {
                writer.writeTag(User.Tag.userEmail);
                writer.writeTagAttribute(Attrib.value, userEmail);
                writer.endTag();
            }
        }
        writer.endTag();
    }

    /**
     * Read user settings from stream.
     */
    public final User readUser() throws IOException
    {
        // Resetting first means the result reflects only this stream; if reading throws, the
        // fields are left cleared or partly filled.
        reset();
        read(project.getBundle().getUserStream());
        return this;
    }

    /**
     * The format is chosen as in write, and the stream is closed in finally whether or not parsing
     * succeeds.
     */
    private synchronized void read(Stream stream) throws IOException
    {
        try
        {
            if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
            {
                JsonTagParser.parse(this, stream.open());
            } else
            {
                XmlTagParser.parse(this, stream.open());
            }
        } finally
        {
            stream.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Parsing

    @Override
    public Tag getTag(String tag)
    {
        // Unknown tag names yield null rather than an exception.
        return Tag.findTag(tag);
    }

    @Override
    public <T extends Enum<T>> Class<T>[] getAttributeClasses()
    {
        return new Class[]
        {Attrib.class};
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attrib> ta)
    {
        // Only the two child tags carry data; the enclosing user tag and anything else fall
        // through to default and are ignored.
        switch (tag)
        {
        case userName:
            setUserName(ta.getAttribValueAsString(Attrib.value));
            break;
        case userEmail:
            setUserEmail(ta.getAttribValueAsString(Attrib.value));
            break;
        default:
            break;
        }
    }

    @Override
    public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> ta)
    {
    }

    @Override
    public void parseTagContains(Tag tag, TagContains<Tag, Attrib> tc)
    {
    }

    @Override
    public void parseEnd()
    {
    }

    // ---------------------------------------------------------------------------------------
    // Tags

    public static enum Tag
    {
        user, userName, userEmail;

        static Tag findTag(String tag)
        {
            try
            {
                // valueOf throws for an unknown name and for null; catching Throwable turns both
                // into a null result.
                return Tag.valueOf(tag);
            } catch (Throwable err)
            {
                return null;
            }
        }
    }
}
