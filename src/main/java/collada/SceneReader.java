/*
 * Reads scene text into Blocks. A line starting with "{" opens a block that collects the following
 * lines and nested blocks until a line ending in "}", while any other line becomes a one-line
 * block. Each line is trimmed, split into key and value, and its key classified as a Keyword.
 * Callers call readNode until it returns null, then close.
 */
package collada;

import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class SceneReader implements Closeable {

    /** String value from a single line of data with an optional id string and enum type for efficient parsing. */
    static final class Line {
        final String value;
        final String key;
        final AnimationTypes.Keyword keyword;
        Line(String text) {
            if(text == null) {
                this.key = null;
                this.value = null;
            }
            else {
                // Splits at the first space, so "Key 0 1.5" gives key "Key" and value "0 1.5".
                // Text with no space keeps the whole text as key and a null value.
                int sep = text.indexOf(" ");
                if(sep > 0) {
                    this.key = text.substring(0, sep).trim();
                    this.value = text.substring(sep + 1).trim();
                }
                else {
                    this.key = text;
                    this.value = null;
                }
            }
            this.keyword = AnimationTypes.Keyword.parseKeyword(this.key);
        }
    }

    /** Container to keep parameters and data sources of implicitly formatted text files. */
    static final class Block {
        Array<Line> lines; // lines contained directly within a curly bracket block
        Array<Block> blocks; // blocks contained within a curly bracket block
        Block() {
            this.lines = new Array<Line>(1);
            this.blocks = new Array<Block>(1);
        }
        final Line getLine(int index) {
            return(this.lines.get(index));
        }
    }

    Stream stream;
    /** Text data source for reader. */
    private BufferedReader reader;
    SceneReader(Stream stream) {
        this.stream = stream;
        this.setStream(this.stream.getStream());
    }

    private String readLine() {
        String line = null;
        try {
            line = this.reader.readLine();
            if(line == null) return(null);
            line = line.trim();
        }
        catch(IOException e) {}
        return(line);
    }

    private Block openBlock(String line) {
        Block block = new Block();
        // Text after the bracket becomes the block's first line; a bare "{" adds a line with an
        // empty key, which parses as EMPTY.
        String str = line.substring(1).trim();
        block.lines.add(new Line(str));
        this.readBlockBody(block);
        return(block);
    }

    private void readBlockBody(Block block) {
        String line;
        while(true) {
            line = this.readLine();
            // Running out of input inside a block throws instead of returning a partial block.
            if(line == null) throw new RuntimeException("Closing bracket not found.");
            if(line.startsWith("{")) {
                Block child = this.openBlock(line);
                block.blocks.add(child);
                continue;
            }
            else if(line.endsWith("}")) {
                // Text before the closing bracket on the same line is kept as the block's last
                // line.
                String str = line.substring(0, line.length() - 1).trim();
                if(str.length() > 0) {
                    block.lines.add(new Line(str));
                }
                break;
            }
            else {
                block.lines.add(new Line(line));
                continue;
            }
        }
    }

    /** Reads the next line, or a whole bracketed block if the line opens one. */
    final Block readNode() {
        String line = this.readLine();
        if(line == null) return(null);
        if(line.startsWith("{")) {
            return(this.openBlock(line));
        }
        Block block = new Block();
        block.lines.add(new Line(line));
        return(block);
    }

    final void setStream(InputStream input) {
        // A null input leaves no reader, which is how close leaves the reader.
        if(input != null) this.reader = new BufferedReader(new InputStreamReader(input));
        else this.reader = null;
    }

    @Override
    public final void close() {
        this.stream.close();
        this.setStream(null);
    }

}
