package collada;

import com.ixledex.font.BmfFont;
import com.ixledex.util.Array;

/**
 * A text buffer represents an ordered collection of strings.
 *
 */
final public class TextBuffer {
public final Array<StringBuilder>
lines;
public boolean
multiline, lowercase;

/**
 * Starts with one empty line, so the buffer always has at least line 0 unless lines are removed
 * from outside.
 */
public
TextBuffer()
{
    this.lines     = new Array<StringBuilder>();
    this.multiline = false;
    this.lowercase = false;
    this.lines.add(new StringBuilder());
}

private final boolean
isValidPosition(int line, int col)
{
    return hasLine(line) && isColumnValid(line, col, false);
}

/**
 * With exclusive, col must point at a character; without it, col may equal the length, the
 * insertion point after the last character.
 */
private final boolean
isColumnValid(int line, int col, boolean exclusive)
{
    int length = lineLength(line);
    return (col >= 0) && (exclusive ? col < length : col <= length);
}

/**
 * No bounds check; an invalid position throws.
 */
public
final char charAt2(int line, int col)
{
    return this.lines.get(line).charAt(col);
}

///
/// Checks if position B is at or after position A
public
static boolean isAfter(int aLine, int aCol, int bLine, int bCol)
{
    return (bLine > aLine) || (bLine == aLine && bCol >= aCol);
}

/**
 * Returns the total length of all lines.
 *
 */
public
final int getLength()
{
    int length = 0;
    for (int i = 0; i < this.lines.size(); i += 1) {
        length += this.lines.get(i).length();
        if (i < this.lines.size() - 1) {
            length += 1;
        }
    }
    return length;
}

/**
 * Returns the length of a line.
 *
 */
public
final int lineLength(int line)
{
    // Returns -1 for a missing line.
    if (!hasLine(line)) return -1;
    return this.lines.get(line).length();
}

/**
 * Splits value into lines, if multiline is enabled. Inserts the lines at the given position in the buffer.
 *
 */
public
final int insert(int line, int col, String value)
{
    if (this.lowercase) {
        value = value.toLowerCase();
    }

    StringBuilder curLine = this.lines.get(line);
    String rest = null;
    
    int length = curLine.length();
    if (col < length) {
        rest = curLine.substring(col);
        curLine.delete(col, length);
    }

    int count = 0;

    if (this.multiline) {
        Array<String> lines = new Array<String>();
        BmfFont.splitLines(lines, value);
        // Every split line after the first goes into a new line directly below the previous one,
        // e.g. "a\nb" at line 2 adds line 3.
        for (int i = 0, offset = 0, len = lines.size(); i < len; i += 1) {
            if (i != 0) {
                offset += 1;
                curLine = new StringBuilder();
                this.lines.add(line + offset, curLine);
                count  += 1;
            }
            String portion = lines.get(i);
            count += portion.length();
            curLine.append(portion);
        }
    } else {
        if (value.contains("\n")) {
            // In single-line mode, newlines become spaces so the length does not change.
            value = value.replace('\n', ' ');
        }
        curLine.append(value);
        count += value.length();
    }

    if (rest != null) {
        curLine.append(rest);
    }

    return count;
}

/**
 * Returns the line at the given index.
 *
 */
public
final String getLine(int line)
{
    if (!hasLine(line)) return null;
    return this.lines.get(line).toString();
}

/**
 * Returns all text in the selected range.
 *
 */
public
final String getText(int startLine, int startCol, int endLine, int endCol)
{
    if (!isRangeValid(startLine, startCol, endLine, endCol)) {
        return null;
    }

    // The range has already been checked, so the substring bounds are valid.
    StringBuilder curLine = this.lines.get(startLine);
    if (startLine == endLine) {
        return curLine.substring(startCol, endCol);
    } else {
        StringBuilder text = new StringBuilder();
        text.append(curLine.substring(startCol, curLine.length()));
        while (++startLine < endLine) {
            text.append('\n');
            text.append(this.lines.get(startLine));
        }
        curLine = this.lines.get(endLine);
        // Joins the lines with '\n', matching toString.
        text.append('\n').append(curLine.substring(0, endCol));
        return text.toString();
    }
}

/**
 * Checks if a line exists at the given index.
 *
 */
public
final boolean hasLine(int line)
{
    boolean available = line >= 0 && line < this.lines.size();
    return available;
}

/**
 * Deletes text over a range. Returns whether a change occurred.
 *
 */
public
final boolean delete(int startLine, int startCol, int endLine, int endCol)
{
    if (!isRangeValid(startLine, startCol, endLine, endCol)) {
        return false;
    }
    
    boolean result;

    StringBuilder curLine = this.lines.get(startLine);
    if (startLine == endLine) {
        if (endCol == startCol) {
            result = false;
        } else {
            curLine.delete(startCol, endCol);
            result = true;
        }
    } else {
        StringBuilder endLineBuf = this.lines.get(endLine);
        // Removes always at index startLine+1, because later lines shift down after each removal;
        // this deletes endLine-startLine lines.
        for (int i = startLine + 1, j = i; i <= endLine; i += 1) {
            this.lines.remove(j);
        }
        curLine.delete(startCol, curLine.length());
        // The tail of the end line is merged into the start line.
        endLineBuf.delete(0, endCol);
        curLine.append(endLineBuf);
        result = true;
    }
    
    return result;
}

/**
 * Returns the character at the selected position. Returns \0 if the position is invalid
 *
 */
public
final char safeCharAt(int line, int col)
{
    return (hasLine(line) && isColumnValid(line, col, true)) ? charAt2(line, col) : '\0';
}

/**
 * Checks if the range defined by the specified values is valid.
 *
 */
public
final boolean isRangeValid(int startLine, int startCol, int endLine, int endCol)
{
    boolean result = isValidPosition(startLine, startCol);
    result &= isValidPosition(endLine, endCol);
    // The end position must not come before the start position; an empty range is allowed.
    result &= (endLine > startLine) || (endLine == startLine && endCol >= startCol);
    return result;
}

/**
 * Returns the full content.
 *
 */
@Override
public final String
toString()
{
    // Capacity equals the total length: getLength already counts the separators, so adding
    // lines.size()-1 over-reserves.
    StringBuilder value = new StringBuilder(getLength() + this.lines.size() - 1);
    for (int i = 0; i < this.lines.size(); i += 1) {
        value.append(this.lines.get(i));
        if (i < this.lines.size() - 1) {
            value.append('\n');
        }
    }
    return value.toString();
}
}
