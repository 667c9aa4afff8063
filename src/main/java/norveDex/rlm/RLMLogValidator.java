/*
 * Checks a configured RLM log path before it is used: it reads the file's first lines and returns
 * an error message when the file is missing, cannot be read, is a debug log, or has no report-log
 * line. An empty Optional means the path passed or was blank.
 */
package norveDex.rlm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import project.lmsettings.ILogFileValidator;

/**
 * Basic validator for configured RLM report logs. It checks the most common error cases
 * (wrong file path, wrong type of log file).
 */
public class RLMLogValidator implements ILogFileValidator {
    /**
     * Only the first five raw lines are read, and blank ones are dropped after that limit, so
     * fewer than five lines may actually be tested.
     */
    private static final int LINES_TO_SCAN = 5;
    private static final Pattern DEBUG_LOG_PATTERN = Pattern.compile("^\\d{2}/\\d{2} \\d{2}:\\d{2} \\(\\w");
    private static final Pattern REPORT_LOG_PATTERN = Pattern.compile("^ISV:");

    @Override
    public Optional<String> validate(String filePath) {
        // A blank path is not an error, so an unconfigured log passes without a message.
        if (filePath == null || filePath.trim().isEmpty()) {
            return Optional.empty();
        }
        File file = new File(filePath);
        String prefix = "The configured log file \n'" + file.getAbsolutePath() + "'\n";
        if (!file.exists()) {
            return Optional.of(prefix + "does not exist.");
        }
        try (Stream<String> stream = Files.lines(file.toPath())) {
            List<String> firstLines = stream.limit(LINES_TO_SCAN)
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .collect(Collectors.toList());

            // The debug check runs first, so a debug log gets its specific message even if another
            // scanned line starts with ISV:.
            if (firstLines.stream().anyMatch(line -> DEBUG_LOG_PATTERN.matcher(line).find())) {
                return Optional.of(prefix + "is a RLM Debug Log. Please configure RLM to generate a Report Log and update the path.");
            }

            if (firstLines.stream().noneMatch(line -> REPORT_LOG_PATTERN.matcher(line).find())) {
                return Optional.of(prefix + "is neither a valid RLM Report Log nor a recognized RLM Debug Log. Please verify the configured path.");
            }
        } catch (IOException | UncheckedIOException e) {
            return Optional.of(prefix + "could not be read: " + e.getMessage());
        }
        return Optional.empty();
    }
}
