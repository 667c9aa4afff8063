package project.externalcommands;

import java.util.ArrayList;
import java.util.List;

/**
 * Step-by-step diagnostics captured while the broker tries to remove a license.
 *
 * <p>Each attempt records the remove command line and its raw output, the follow-up
 * lmstat inquiry and its output, the searched session, whether it is still active,
 * the handle for the next iteration and an optional note. The whole report is rendered
 * as a human readable failure message.</p>
 */
public class RemoveLicenseDiagnostics {

    /** Maximum characters kept per raw output block to keep the final message bounded. */
    static final int MAX_OUTPUT_CHARS = 8192;

    private final int commandId;
    private String backendCommand;
    private String policy;
    private final List<Attempt> attempts = new ArrayList<>();
    /**
     * Last attempt started; null until newAttempt or attempt() runs, and later recordings go to
     * it.
     */
    private Attempt current;

    public RemoveLicenseDiagnostics(int commandId) {
        this.commandId = commandId;
    }

    /** Records the raw backend command. */
    public RemoveLicenseDiagnostics backendCommand(Object responseCommand) {
        this.backendCommand = String.valueOf(responseCommand);
        return this;
    }

    public RemoveLicenseDiagnostics policy(String policy) {
        this.policy = policy;
        return this;
    }

    /** Starts (and registers) a new attempt; subsequent recorded commands belong to it. */
    public Attempt newAttempt(int iteration) {
        // Iteration numbers are not checked for order or duplicates; starting the same number
        // twice gives two separate attempts in the report.
        current = new Attempt(iteration);
        attempts.add(current);
        return current;
    }

    /** Returns the current attempt (the last one started), creating attempt 0 if none was started. */
    public Attempt attempt() {
        return current != null ? current : newAttempt(0);
    }

    /** Renders all the captured diagnostics as a multi-line, human readable report. */
    public String render() {
        StringBuilder sb = new StringBuilder();
        sb.append("License removal failed [commandId=").append(commandId).append(']').append('\n');
        sb.append("  backend command : ").append(orNone(backendCommand)).append('\n');
        sb.append("  policy          : ").append(orNone(policy)).append('\n');
        // With no attempts, render still prints the header, backend command and policy lines,
        // followed by this marker.
        if (attempts.isEmpty()) {
            sb.append("  (no remove attempt was executed)").append('\n');
        }
        for (Attempt attempt : attempts) {
            sb.append("  --- attempt #").append(attempt.iteration).append(" ---").append('\n');
            sb.append("  lmremove line   : ").append(orNone(attempt.removeCommandLine)).append('\n');
            appendBlock(sb, "  lmremove output", attempt.removeOutput);
            sb.append("  lmstat line     : ").append(orNone(attempt.inquiryCommandLine)).append('\n');
            appendBlock(sb, "  lmstat output", attempt.inquiryOutput);
            // the searched session is always listed, the other details only when recorded
            sb.append("  searched session: ").append(orNone(attempt.searchedSession)).append('\n');
            // The boxed Boolean and Integer fields tell "never recorded" (null, line omitted)
            // apart from a recorded false or 0.
            if (attempt.sessionStillActive != null) {
                sb.append("  still active    : ").append(attempt.sessionStillActive).append('\n');
            }
            if (attempt.nextHandle != null) {
                sb.append("  next handle     : ").append(attempt.nextHandle).append('\n');
            }
            if (attempt.note != null) {
                sb.append("  note            : ").append(attempt.note).append('\n');
            }
        }
        return sb.toString();
    }

    private static void appendBlock(StringBuilder sb, String label, String value) {
        sb.append(label).append(" :");
        if (value == null) {
            sb.append(' ').append("<none>").append('\n');
            return;
        }
        sb.append('\n');
        // Limit -1 keeps trailing empty strings, so output ending in a newline produces a final
        // blank indented line instead of losing it.
        for (String line : truncate(value).split("\n", -1)) {
            sb.append("      ").append(line).append('\n');
        }
    }

    /**
     * Throws on null, which is why appendBlock checks for null before calling it.
     */
    static String truncate(String s) {
        if (s.length() <= MAX_OUTPUT_CHARS) {
            return s;
        }
        // Example: a 10000-character output keeps its first 8192 characters and gets
        // "...[truncated 1808 chars]" appended on a new line.
        int omitted = s.length() - MAX_OUTPUT_CHARS;
        return s.substring(0, MAX_OUTPUT_CHARS) + "\n...[truncated " + omitted + " chars]";
    }

    private static String orNone(String s) {
        return s == null ? "<none>" : s;
    }

    /** Diagnostics for a single iteration of the remove/verify loop. */
    public static final class Attempt {
        private final int iteration;
        private String removeCommandLine;
        private String removeOutput;
        private String inquiryCommandLine;
        private String inquiryOutput;
        private String searchedSession;
        private Boolean sessionStillActive;
        private Integer nextHandle;
        private String note;

        Attempt(int iteration) {
            this.iteration = iteration;
        }

        public Attempt removeCommandLine(String v) { this.removeCommandLine = v; return this; }
        public Attempt removeOutput(String v) { this.removeOutput = v; return this; }
        public Attempt inquiryCommandLine(String v) { this.inquiryCommandLine = v; return this; }
        public Attempt inquiryOutput(String v) { this.inquiryOutput = v; return this; }
        public Attempt searchedSession(String v) { this.searchedSession = v; return this; }
        public Attempt sessionStillActive(boolean v) { this.sessionStillActive = v; return this; }
        public Attempt nextHandle(int v) { this.nextHandle = v; return this; }
        public Attempt note(String v) { this.note = v; return this; }
    }
}
