/*
 * Lazily reads a version string from a classpath resource and caches it together with a release
 * date taken from its trailing eight digits. The first call to getVersion or getDate does the
 * work, and later calls return the cached fields. If reading, matching or building the date
 * throws, the version becomes "dev" and the date stays null.
 */
package ixledex.tool.util;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {
    /**
     * The whole text must match: three dot-separated numbers, a hyphen, then four year digits and
     * two digits each for month and day in groups 2 to 4, so a trailing newline in the resource
     * makes the match fail.
     */
    private final static Pattern PATTERN = Pattern.compile("([0-9]+[.][0-9]+[.][0-9]+)[-]([0-9]{4})([0-9]{2})([0-9]{2})");
    private final static String DEV = "dev";

    private final String path;
    private String version;
    private LocalDate date;

    public Version(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Null until getVersion has run once.
        return version;
    }

    public boolean isDev() {
        return DEV.equals(getVersion());
    }

    public String getVersion() {
        if(version == null){
            try (InputStream in = this.getClass().getResourceAsStream(path)){
                version = new String(Stream.readFully(in));
                Matcher matcher = PATTERN.matcher(version);
                Check.checkState(matcher.matches());
                date = LocalDate.of(ParserUtils.parseInt(matcher.group(2)), ParserUtils.parseInt(matcher.group(3)), ParserUtils.parseInt(matcher.group(4)));
            } catch (Throwable e) {
                version = DEV;
            }
        }
        return version;
    }

    public LocalDate getDate() {
        getVersion();
        return date;
    }
}
