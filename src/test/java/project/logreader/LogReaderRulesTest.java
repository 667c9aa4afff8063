/*
 * The rules every log reader rests on, on readers made as the broker makes them (Port.createLogReader): lines
 * appended to a log are picked up by the next run and a restarted reader resumes at its marker; a rolled log is
 * read to its end before the new one; a missing log is no error and is read once it appears; the size limit cuts
 * a big append into runs that follow at once; the charset and the file-name pattern are followed; log times are
 * read in the time zone the port sets, and a log clock hours away is told apart from a lagging one.
 */
package project.logreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import support.Broker;

class LogReaderRulesTest {

    /**
     * Log directory under the broker's work directory, made once for all tests of the class.
     */
    private static Path dir;
    /**
     * Each info text any reader of the current test hands to its consumer, in order; JUnit makes a
     * new instance, and so a new list, for each test method.
     */
    private final List<String> read = new ArrayList<>();

    @BeforeAll
    static void workDir() throws Exception {
        dir = Files.createDirectories(Broker.workDir().resolve("logs"));
    }

    /**
     * Builds the reader as the broker does: a LogFile on a new localhost port of the given type,
     * vendor acme, the test's settings applied, then Port.createLogReader; the consumer keeps only
     * the info text, so the assertions see what each run delivered.
     */
    private LogReader reader(String type, int port, Path log, Consumer<LogFile> settings) {
        LogFile logFile = new LogFile(log.toString(), new Port(new LicenseServer("localhost"), type, null, null, null, String.valueOf(port)));
        logFile.setVendor("acme");
        settings.accept(logFile);
        LogReader reader = (LogReader) logFile.getParentPort().createLogReader(logFile);
        reader.setLogDataConsumer((info, date, server, p, interval, logType, vendor) -> read.add(info));
        return reader;
    }

    /**
     * Appends UTF-8 text, creating the file if it is missing; appending an empty string only
     * creates it.
     */
    private static void append(Path log, String text) throws Exception {
        Files.write(log, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    void appendedLinesArePickedUpAndARestartResumesAtItsMarker() throws Exception {
        Path log = dir.resolve("appended.log");
        // This line is never delivered, since the first reader starts at the end of the existing
        // log.
        append(log, "before the start\n");
        LogReader reader = reader("other", 4001, log, f -> { });
        reader.run();
        assertEquals(List.of(), read);

        // Two whole lines and a half one: the next run delivers the two lines as one block joined
        // by a newline and holds back the unterminated tail until its newline arrives.
        append(log, "line 1\nline 2\nhalf a");
        reader.run();
        append(log, " line\n");
        reader.run();
        assertEquals(List.of("line 1\nline 2", "half a line"), read);

        append(log, "while stopped\n");
        // A new reader for the same port and log resumes at the marker the earlier one left, so
        // the line written between the two readers is read.
        reader("other", 4001, log, f -> { }).run();
        assertEquals("while stopped", read.get(2));

        // a session-tracking reader adds the appended checkout to the sessions it rebuilt from the log
        Path aescripts = dir.resolve("aescripts.log");
        Files.copy(getClass().getResourceAsStream("/project/logreader/aescripts.log"), aescripts);
        // The session reader is made on the copied sample, and one granted lease is appended
        // before its run.
        AbstractSessionTrackingLogReader sessions = (AbstractSessionTrackingLogReader) reader("aescripts", 4002, aescripts, f -> { });
        append(aescripts, "1709640000: Lease request for license 'Stardust' from client 10.0.0.7 GRANTED (ok), UserID: 'carol@pc3'\n");
        sessions.run();
        assertTrue(read.get(3).contains("OUT: \"Stardust\" carol@pc3"), read.get(3));
        // users() sorts the names, so the comparison doesn't depend on feature order.
        assertEquals(List.of("alice", "carol"), users(sessions.get()));

        // a restart while a line is half written goes on from the marker, not from the log's start
        append(log, "half b");
        reader("other", 4001, log, f -> { }).run();
        append(log, " line\n");
        // The last delivered line is the joined half line, so the first restarted reader held back
        // 'half b' instead of delivering it alone.
        reader("other", 4001, log, f -> { }).run();
        assertEquals("half b line", read.get(read.size() - 1));
    }

    @Test
    void aRolledLogIsReadToItsEndBeforeTheNewOne() throws Exception {
        Path log = dir.resolve("rolling.log");
        append(log, "first\n");
        LogReader reader = reader("other", 4003, log, f -> { });
        reader.run();
        append(log, "written before the roll\n");
        // The line written after the first run is still in the file when it is renamed to
        // rolling.log.1; the next run delivers it from the rolled file, trailing newline kept,
        // before the new file's line.
        Files.move(log, dir.resolve("rolling.log.1"));
        append(log, "new file\n");
        reader.run();
        assertEquals(List.of("written before the roll\n", "new file"), read);
    }

    @Test
    void aMissingLogIsNoErrorAndIsReadOnceItAppears() throws Exception {
        Path log = dir.resolve("late.log");
        LogReader reader = reader("other", 4004, log, f -> { });
        // The log doesn't exist yet; this run must not throw.
        reader.run();
        // A Helios session reader on a log that never exists still yields a report with status ok
        // and no features.
        AbstractSessionTrackingLogReader sessions = (AbstractSessionTrackingLogReader) reader("Helios", 4005, dir.resolve("none.log"), f -> { });
        sessions.run();
        String report = sessions.get().toXML();
        assertTrue(report.contains("status=\"ok\"") && !report.contains("<feature"), report);

        append(log, "there now\n");
        // Once the file appears, what it holds at that run is skipped like a new log's, and only
        // text appended after it is delivered.
        reader.run();
        append(log, "appended\n");
        reader.run();
        assertEquals(List.of("appended"), read);
    }

    @Test
    void theSizeLimitCutsABigAppendIntoRunsThatFollowAtOnce() throws Exception {
        Path log = dir.resolve("big.log");
        // The empty append creates the file so the first run marks its end.
        append(log, "");
        LogReader reader = reader("other", 4006, log, f -> f.setSizeLimit(1));
        AtomicInteger immediateRuns = new AtomicInteger();
        // The callback counts the times the reader asks to be run again at once.
        reader.setRunImmediatellyCallback(immediateRuns::incrementAndGet);
        reader.run();
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Each line is 'line NN ' plus 40 x and a newline, 49 characters, so the 30 lines make
            // 1470 characters.
            big.append(String.format("line %02d %s\n", i, "x".repeat(40)));
        }
        append(log, big.toString());
        reader.run();
        // The cut run asks for one immediate rerun, and its block is at most 1000 characters and
        // ends on a whole line.
        assertEquals(1, immediateRuns.get());
        assertTrue(read.get(0).length() <= 1000 && read.get(0).endsWith("x"), read.get(0));
        // The second run reads the rest without asking again, and the two blocks joined by a
        // newline give back the whole append minus its final newline.
        reader.run();
        assertEquals(1, immediateRuns.get());
        assertEquals(big.toString().trim(), String.join("\n", read));
    }

    @Test
    void theCharsetAndTheFileNamePatternAreFollowed() throws Exception {
        Path latin = dir.resolve("latin.log");
        append(latin, "");
        // The reader decodes with ISO-8859-1, so the single Latin-1 byte written for ü reads back
        // as 'Müller'.
        LogReader reader = reader("other", 4007, latin, f -> f.setCharset("ISO-8859-1"));
        reader.run();
        Files.write(latin, "Müller\n".getBytes(Charset.forName("ISO-8859-1")), StandardOpenOption.APPEND);
        reader.run();
        assertEquals(List.of("Müller"), read);

        // the reader moves on to the newest log of the name pattern once the current one is read, and keeps it
        Path first = Files.createDirectories(dir.resolve("pattern")).resolve("app_1.log");
        append(first, "");
        // broker.xml in the working directory describes the same port with the pattern log, so the
        // reader's switch to a newer file can be read back from the configuration after
        // ConfigFile.reset().
        Files.write(Path.of("broker.xml"), ("<BrokerConfiguration><LicenseServers><LicenseServer host=\"localhost\"><Port portNumber=\"4008\" type=\"other\">"
                + "<LogFile filePath=\"" + first + "\" isFileNamePattern=\"true\"/></Port></LicenseServer></LicenseServers></BrokerConfiguration>").getBytes(StandardCharsets.UTF_8));
        LogReader pattern = reader("other", 4008, first, f -> f.setFileNamePattern(true));
        pattern.run();
        append(first, "last of app_1\n");
        append(first.resolveSibling("app_2.log"), "first of app_2\n");
        // app_1 is made ten seconds older so that app_2 counts as the newest file of the pattern.
        first.toFile().setLastModified(System.currentTimeMillis() - 10000);
        pattern.run();
        pattern.run();
        // The first run finishes app_1 and the second reads app_2; index 0 still holds the Latin-1
        // line from earlier in this test.
        assertEquals(List.of("last of app_1", "first of app_2"), read.subList(1, 3));
        ConfigFile.reset();
        // The reloaded configuration shows that the port's log path was moved to app_2.log.
        assertTrue(ConfigFile.Instance().getPort("localhost", 4008).getLogFiles().get(0).getFilePath().endsWith("app_2.log"));
    }

    @Test
    void logTimesAreReadInThePortsTimeZone() throws Exception {
        Files.createDirectories(Path.of("lmsettings"));
        // A properties file named for the Hardlock port 4009, in the working directory's
        // lmsettings folder, sets that port's log time zone to New York.
        Files.write(Path.of("lmsettings", "hardlock@4009.properties"), "log.timezone=America/New_York\n".getBytes(StandardCharsets.UTF_8));
        Path log = dir.resolve("hardlock.log");
        Files.copy(getClass().getResourceAsStream("/project/logreader/hardlock.log"), log);
        AbstractSessionTrackingLogReader reader = (AbstractSessionTrackingLogReader) reader("Hardlock", 4009, log, f -> { });
        // get() is called without a run: the session is already there from the log when the reader
        // is created.
        User alice = reader.get().getFeatures().get(0).getUsers().get(0);
        // 10:00 in New York on 5 March 2024 (EST)
        assertEquals(ZonedDateTime.of(2024, 3, 5, 15, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli(), alice.getStartTimeUtc());

        LocalDateTime now = LocalDateTime.now();
        // A log clock 3 h 1 min ahead gives 3 and one 5 h 1 min behind gives -5, while 6 minutes
        // behind gives 0 and counts as lag, not as another time zone.
        assertEquals(3, TimezoneSkewDetector.calculateSkewHours(now, now.plusHours(3).plusMinutes(1), 300));
        assertEquals(-5, TimezoneSkewDetector.calculateSkewHours(now, now.minusHours(5).minusMinutes(1), 300));
        assertEquals(0, TimezoneSkewDetector.calculateSkewHours(now, now.minusMinutes(6), 300));
    }

    /**
     * Collects the user names of all features and sorts them.
     */
    private static List<String> users(Server server) {
        List<String> names = new ArrayList<>();
        server.getFeatures().forEach(f -> f.getUsers().forEach(u -> names.add(u.getName())));
        names.sort(null);
        return names;
    }
}
