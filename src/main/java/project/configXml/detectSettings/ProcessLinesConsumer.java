/*
 * Runs a command of the host and hands each line of its standard output to consume. The command's
 * standard input gets the given text (if any) and is then closed, since some tools (wmic) wait
 * for it; its error output is dropped. A command that ends with a non-zero exit code raises an
 * IOException after its output was consumed.
 */
package project.configXml.detectSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public interface ProcessLinesConsumer {

    void consume(String line);

    default void exec(String[] command) throws IOException {
        exec(command, null);
    }

    default void exec(String[] command, String input) throws IOException {
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try (Writer writer = new OutputStreamWriter(process.getOutputStream(), Charset.defaultCharset())) {
            if (input != null) {
                writer.write(input);
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                consume(line);
            }
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(command[0] + " was interrupted");
        }
        if (exitCode != 0) {
            throw new IOException(command[0] + " ended with exit code " + exitCode);
        }
    }
}
