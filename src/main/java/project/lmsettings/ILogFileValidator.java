/*
 * Checks a log file path before it is saved to a port of an LM type. Named in the LM type's
 * settings and created with a no-arg constructor.
 */
package project.lmsettings;

import java.util.Optional;

public interface ILogFileValidator {

    /**
     * Returns the error message, or empty when the path is acceptable.
     */
    Optional<String> validate(String filePath);
}
