package ixledex.editor.git;

import java.io.File;
import java.io.IOException;

/**
 * Prepares a folder in which a new git repository has just been created.
 */
public interface IGitInit
{
    /** @return true if the new repository gets an initial commit; only then is onGitInit called. */
    boolean initialCommit();

    /**
     * Writes the first files into the new repository.
     *
     * @return the message of the initial commit.
     */
    String onGitInit(File dir) throws IOException;
}
