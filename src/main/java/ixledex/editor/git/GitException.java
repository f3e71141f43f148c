/*
 * A checked exception that carries only a cause, so its message is the cause's toString.
 */
package ixledex.editor.git;

/**
 * Failure of a git operation; wraps the exception that JGit or the file system raised.
 */
public class GitException extends Exception
{
    public GitException(Throwable cause)
    {
        super(cause);
    }
}
