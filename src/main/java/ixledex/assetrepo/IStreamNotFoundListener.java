package ixledex.assetrepo;

import com.ixledex.io.Stream;

/**
 * Asked for a replacement when a file that an imported asset refers to is not found.
 */
public interface IStreamNotFoundListener
    {
    /**
     * @param fileName the name of the missing file
     * @param missingStreamPath the path of the file that refers to it
     * @return the stream to use instead, or null to leave it missing
     */
    Stream onStreamNotFound(String fileName, String missingStreamPath);
    }
