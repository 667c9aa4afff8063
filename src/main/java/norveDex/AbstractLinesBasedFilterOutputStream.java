/*
 * Base of the output filters that rewrite a command's output line by line. Bytes written are
 * collected until a '\n'; each complete line (without the '\n', in the platform charset) goes to
 * processLine, which writes what it keeps to the wrapped stream out. A last line without '\n' is
 * processed on close, and then endOfOutput lets a filter write what it still holds.
 */
package norveDex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class AbstractLinesBasedFilterOutputStream extends OutputStream {
    protected final OutputStream out;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public AbstractLinesBasedFilterOutputStream(OutputStream out) {
        this.out = out;
    }

    public abstract void processLine(String line) throws IOException;

    protected void endOfOutput() throws IOException {
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\n') {
            processBufferedLine();
        } else {
            line.write(b);
        }
    }

    private void processBufferedLine() throws IOException {
        String text = new String(line.toByteArray(), Charset.defaultCharset());
        line.reset();
        processLine(text);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            if (line.size() > 0) {
                processBufferedLine();
            }
            endOfOutput();
            out.flush();
        } finally {
            out.close();
        }
    }
}
