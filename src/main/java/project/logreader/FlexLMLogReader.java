/*
 * Reads FlexLM-style debug log text in chunks and works out the calendar day of each line, since
 * lines carry only a time of day. On a new file the date comes from the first header or TIMESTAMP
 * line, then a stored marker, then the file's creation time. While scanning a chunk, a time that
 * goes backwards marks midnight: the chunk is cut there, the earlier part goes to the base class,
 * and the stored date moves on one day. Recent "Done rereading" lines rerun the port's license
 * readers and options-file checks, and TIMESTAMP lines correct the stored date.
 */
package project.logreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.licensereader.LicenseReader;
import project.vendorCycler.VendorCycler;

public class FlexLMLogReader extends LogReader {

    /*
    Date in the file header that marks the beginning of the file: it gives the date for all the other lines
     */
    public static final Pattern HEADER_DATE_PATTERN =
            Pattern.compile(".*FLEXnet Licensing .* started on .* \\((\\d{1,2}/\\d{1,2}/\\d{4})\\).*\r?", Pattern.CASE_INSENSITIVE);
    /**
     * Cheap case-insensitive pre-check that DateExtractor runs before trying the full header regex
     * on a line.
     */
    public static final String HEADER_DATE_KEYWORD = "FLEXnet Licensing";
    public static final Pattern SWITCH_PATTERN =
            Pattern.compile(".?\\d{1,2}:\\d{2}:\\d{2} \\(\\S*\\) Debug log switched to _(.*)_\\.?");

    /**
     * Group 1 captures the M/D/YYYY date; the leading ".?" allows one stray character, such as a
     * space, before the time.
     */
    public static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile(".?\\d{1,2}:\\d{2}:\\d{2}.* TIMESTAMP *(\\d{1,2}/\\d{1,2}/\\d{4}).*\r?");
    /**
     * The surrounding spaces keep the keyword from matching inside other words; it only serves as
     * a fast-fail before TIMESTAMP_PATTERN.
     */
    public static final String TIMESTAMP_KEYWORD = " TIMESTAMP ";
    /**
     * The whole line must match; the captured time is not read anywhere.
     */
    public static final Pattern REREAD_PATTERN =
            Pattern.compile(".?(\\d{1,2}:\\d{2}:\\d{2}) \\(\\S*\\) Done rereading.*\r?");
    public static final String REREAD_KEYWORD = " Done rereading";

    /**
     * SimpleDateFormat ignores letter counts when parsing numbers, so "3/5/2021" parses as well as
     * "03/15/2021".
     */
    public static final String DATE_FORMAT = "M/dd/yyyy";
    /**
     * Parsing with this format alone yields a Date on 1 Jan 1970 carrying only the time of day,
     * and all line-time comparisons below rely on that.
     */
    public static final String TIME_FORMAT = "H:mm:ss";


    private final static Logger logger = LoggerFactory.getLogger(FlexLMLogReader.class);

    /*
    If reread pattern found in the run we execute LicenseReader.run() for each reader
    and check the options file of each vendor cycler.
     */
    private final List<LicenseReader> portLicenseReaders;
    /**
     * Iterated without a null check whenever portLicenseReaders is non-null, so it must be
     * non-null in that case.
     */
    private final List<VendorCycler> portVendorCycler;

    /**
     * Time of day of the last timed line in the most recent chunk, or null if that chunk had none;
     * isRealtime prefers it over extractedDate.
     */
    private Date lastLineTime;


    /**
     * Both lists are kept as the given references, not copied.
     */
    public FlexLMLogReader(String svr, int prt, LogFile lf,
                           List<LicenseReader> portLicenseReaders,
                           List<VendorCycler> portVendorCycler) throws IOException {
        super(svr, prt, lf);
        this.portLicenseReaders = portLicenseReaders;
        this.portVendorCycler = portVendorCycler;
    }

    @Override
    protected void logRead(String lines) {
        Date lastTimestampFound = null;
        boolean dayTerminator = false;

        // Fallback order for a fresh file: date in the file itself, then an unexpired marker, then
        // the file's creation time.
        if( isNewFileDetected() ){
            Date headerDate = extractFirstAvailableDate();

            if( headerDate != null ){
                logger.debug(String.format("Applying header or timestamp date found in the log: %s", headerDate));
                extractedDate = headerDate;
            }else if( extractedDate == null ){
                // extract stored data
                DatePositionHolder marker = loadPosition();
                if( marker != null && !marker.expired() ){
                    logger.debug(String.format("Loading date from marker file: %s", marker.date));
                    extractedDate = marker.date;
                }else {
                    logger.debug("Loading date from file attributes (create time)");
                    try {
                        BasicFileAttributes attributes =
                                Files.readAttributes(file.toPath(),
                                        BasicFileAttributes.class);
                        FileTime fileTime = attributes.creationTime();
                        // The creation time's time of day is later overwritten by
                        // updateLastDateFound once a timed line is seen.
                        extractedDate = new Date(fileTime.toMillis());
                        logger.debug(String.format("File creation time: %s", extractedDate));
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }

                    if( extractedDate == null ){
                        logger.error("A new log file detected. But it has no header section. It was probably switched. Can't read date from marker file either");
                    }
                }
            }
        }

        // Counts each line plus the "\n" removed by split, so it is always the offset in lines
        // where the current line starts.
        int charsParsed = 0;
        Date firstLineTime = null;
        Date prevLineTime = null;

        for (String line : lines.split("\n")) {
            // Null for lines that do not begin with a time, such as continuation lines.
            Date lineTime = getLineTime(line);

            // Keeps being assigned until a timed line appears, so it holds the time of the first
            // timed line, not just the first line.
            if (firstLineTime == null) { // first pass only
                firstLineTime = lineTime;
            }

            if (lineTime != null) {
                if (prevLineTime != null) {
                    if (dateChanged(prevLineTime, lineTime)) {
                        logger.debug(String.format("Detected day change in the middle of the buffer. Last line: %s, new line: %s",
                                prevLineTime, lineTime));
                        // e.g.
                        //    last line: 2	23:59:58
                        //    this line: 2	0:0:1

                        // strip buffer, chop remaining buffer
                        lines = lines.substring(0, charsParsed);

                        // do a quick run
                        immediateRunAllowed = charsParsed < charsRead;
                        if (immediateRunAllowed) {
                            logger.info(String.format("Immediate run allowed: parsed %s of %s read", charsParsed, charsRead));
                        }

                        // Shrinks charsRead to the kept prefix so it matches the truncated buffer
                        // handed to the base class.
                        charsRead = charsParsed;
                        // The day increment is deferred until after super.logRead so the kept
                        // lines are processed under the old day.
                        dayTerminator = true;
                        break;
                    }
                } else if (extractedDate != null) {
                    // first line detected: compare with the last run date
                    // this has to be done to detect day change on the very first line (when date change happened in-between the runs)
                    // e.g.
                    //    last run: 2	23:59:58
                    //    this line: 2	0:0:1
                    // day not incremented yet. Increment it here.

                    Date time = (Date) extractedDate.clone();
                    // Moving the stored time onto 1 Jan 1970 makes it comparable with
                    // getLineTime's result; with extractedDate 5 Mar 23:59:58 and a first line at
                    // 0:00:01, the time goes backwards and the date becomes 6 Mar 00:00.
                    time = DateUtils.setYears(time, 1970);
                    time = DateUtils.setMonths(time, 0);
                    time = DateUtils.setDays(time, 1);
                    time = DateUtils.setMilliseconds(time, 0);

                    if (dateChanged(time, lineTime)) {
                        logger.debug(String.format("Detected new day on the 1st line. Last run: %s, this run: %s", time, lineTime));
                        extractedDate = incrementDate(extractedDate);
                    }
                }
                // Only timed lines update this, so untimed lines in between do not break the
                // backwards-time check.
                prevLineTime = lineTime;
            }

            charsParsed += line.length() + 1;

            // Checked on every line, so the last TIMESTAMP in the chunk wins.
            lastTimestampFound = detectTimestamp(lastTimestampFound, line);
            // Rereads are acted on only for lines within the last hour, so replaying old log text
            // does not rerun the readers.
            if( realtime(lineTime)) {
                detectReread(line);
            }
        }

        // Runs before super.logRead so the base class sees the corrected date.
        updateLastDateFound(lastTimestampFound, firstLineTime);
        lastLineTime = prevLineTime;
        super.logRead(lines);

        // Applies the midnight detected mid-buffer only after the pre-midnight lines have been
        // handed on.
        if (dayTerminator) {
            extractedDate = incrementDate(extractedDate);
        }
    }

    @Override
    public boolean isRealtime() {
        // Falls back to extractedDate when the last chunk had no timed line.
        return realtime(lastLineTime != null? lastLineTime : extractedDate);
    }

    /**
     * Puts lineTime's time of day on extractedDate's calendar day and returns true if now minus
     * that is under one hour; e.g. now 10:30 and a line at 9:45 on the same day gives 45 minutes,
     * so true. A log time ahead of now gives a negative gap and also counts as realtime. Either
     * value null gives false.
     */
    private boolean realtime(Date lineTime){
        if( lineTime == null || extractedDate == null ){
            logger.warn("line time: " +lineTime);
            logger.warn("extracted date: " +extractedDate);
            return false;
        }else {
            lineTime = (Date) lineTime.clone();
            lineTime.setYear(extractedDate.getYear());
            lineTime.setMonth(extractedDate.getMonth());
            lineTime.setDate(extractedDate.getDate());

            long now = System.currentTimeMillis();
            boolean realtime = now - lineTime.getTime() < 1000 * 60 * 60; // hour
            if( logger.isTraceEnabled()) {
                logger.trace("Realtime: " + realtime);
                logger.trace("Now: " + now);
                logger.trace("Log time: " + lineTime.getTime());
            }
            if( !realtime ) {
                logger.debug("Log data is considered historical because of difference between now: " + now + " and log time " + lineTime.getTime());
            }
            return realtime;
        }
    }

    /**
     * Returns midnight of the following day, e.g. 5 Mar 14:00 becomes 6 Mar 00:00; if that lies
     * after now, the original date is returned with its time unchanged.
     */
    private Date incrementDate(Date date) {
        logger.debug("Date increment");


        Calendar c = Calendar.getInstance();
        c.setTime( date );
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);
        if( c.after(Calendar.getInstance())){
            logger.error(String.format("Date increment cancelled. Result would be a future. Old date kept: %s", date));
            return date;
        }else {
            return c.getTime();
        }
    }

    private void detectReread(String line) {
        // String check first so the regex runs only on candidate lines.
        if( ! line.contains(REREAD_KEYWORD) ){
            return;
        }
        logger.debug(String.format("looking for REREAD pattern in line %s", line));

        if( portLicenseReaders != null ) {
            Matcher m = REREAD_PATTERN.matcher(line);
            if (m.matches()) {
                logger.debug("Reread detected. Run license readers and check options file");

                // Every license reader is run before any options file is checked.
                for (LicenseReader licenseReader : portLicenseReaders) {
                    licenseReader.run();
                }

                for( VendorCycler vendorCycler: portVendorCycler ){
                    vendorCycler.checkOptionsFile(false, 0L, true);
                }

            }
        }else{
            logger.debug("No license readers for the port: " + port);
        }
    }

    /**
     * Returns the parsed date on a match, otherwise passes the given value back, so a caller
     * threading the result through keeps the latest TIMESTAMP seen; a parse failure is logged and
     * the old value kept.
     */
    private Date detectTimestamp(Date lastTimestampFound, String line) {
        logger.trace("Trying to detect TIMESTAMP in\n" + line );
        Matcher matcher = TIMESTAMP_PATTERN.matcher(line);
        if (matcher.matches()) {
            logger.debug("TIMESTAMP detected.");
            String dateString = matcher.group(1);
            try {
                lastTimestampFound = new SimpleDateFormat(DATE_FORMAT).parse(dateString);
                logger.debug("TIMESTAMP parsed successfully.");
            } catch (ParseException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return lastTimestampFound;
    }

    private void updateLastDateFound(Date lastTimestampFound, Date firstLineTime) {

        if(firstLineTime != null && extractedDate != null) {
            extractedDate.setHours(firstLineTime.getHours());
            extractedDate.setMinutes(firstLineTime.getMinutes());
            extractedDate.setSeconds(firstLineTime.getSeconds());
        }
        if(lastTimestampFound != null && extractedDate != null) {
            extractedDate.setDate(lastTimestampFound.getDate());
            extractedDate.setMonth(lastTimestampFound.getMonth());
            extractedDate.setYear(lastTimestampFound.getYear());
        }

        logger.debug(String.format("updateLastDateFound updated extractedDate to %s", extractedDate));
    }

    /**
     * Both arguments are 1970 times of day, so a later line with an earlier time means the day
     * rolled over; equal times do not count. Milliseconds are zeroed on copies, leaving the inputs
     * untouched.
     */
    private boolean dateChanged(Date prev, Date next) {
        next = DateUtils.setMilliseconds(next, 0);
        prev = DateUtils.setMilliseconds(prev, 0);

        return next.getTime() < prev.getTime();
    }

    /**
     * Parses the first eight characters, trimmed; e.g. " 9:05:12 (lmgrd)" gives 9:05:12. A
     * non-time prefix returns null quietly, while a line shorter than eight characters throws
     * inside substring and is logged as a warning before returning null.
     */
    private Date getLineTime(String line) {
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(line.substring(0, 8).trim());
        }catch ( ParseException e ){
            return null;
        }catch ( Exception ex ){
            logger.warn(ex.getMessage(), ex);
            return null;
        }
    }


    @Override
    protected Date getLogDate() {
        return extractedDate;
    }


    /**
     * Reads the configured file from its start; on each line the header is tried before TIMESTAMP
     * and the first date found wins. An IOException or no match gives null.
     */
    private Date extractFirstAvailableDate() {
        logger.debug("Extracting date from file header or timestamp");
        try(BufferedReader reader = new BufferedReader( new FileReader(logFileConfig.getFilePath()))) {
            Date parsed;
            DateExtractor headExtractor = new DateExtractor("Header", HEADER_DATE_KEYWORD, HEADER_DATE_PATTERN);
            DateExtractor tsExtractor = new DateExtractor("Timestamp", TIMESTAMP_KEYWORD, TIMESTAMP_PATTERN);
            String line;
            while ((line = reader.readLine()) != null) {
                if ((parsed = headExtractor.extractDate(line)) != null) {
                    logger.debug("Found date in header: " + parsed);
                    return parsed;
                }

                if ((parsed = tsExtractor.extractDate(line)) != null) {
                    logger.debug("Found date in TIMESTAMP: " + parsed);
                    return parsed;
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("Could not extract header/TIMESTAMP date from a new file. It was probably switched");
        return null;
    }


    private Date findLastTimeStamp(String logFile) throws IOException {
        File f = new File(logFile);
        if( ! f.exists() ){
            f = new File(this.file.getParent(), logFile);
        }
        if( ! f.exists() ){
            throw new FileNotFoundException("Can't find the original log file after lmswitch " + logFile);
        }

        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(f)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Date date = detectTimestamp(null, line);
                if( date != null ){
                    return date;
                }
            }
        }
        return null;
    }


    /**
     * Matches one kind of date line, reusing a single Matcher through reset, so one instance must
     * not be shared between threads. Returns null when the keyword is absent, the line does not
     * fully match, or the date fails to parse.
     */
    static class DateExtractor {

        private final String name;
        private final String fastFailKeyWord;
        private final Pattern pattern;
        private Matcher matcher;

        public DateExtractor(String name, String keyword, Pattern pattern) {
            this.name = name;
            this.fastFailKeyWord = keyword;
            this.pattern = pattern;
        }

        public Date extractDate(String line){
            if( !line.toUpperCase().contains(fastFailKeyWord.toUpperCase())){
                return null;
            }

            if( matcher == null ){
                matcher = pattern.matcher(line);
            }else{
                matcher.reset(line);
            }

            if (matcher.matches()) {
                logger.debug(name + " detected. Extracting date:\n" + line);
                String dateString = matcher.group(1);
                try {
                    Date parsed = new SimpleDateFormat(DATE_FORMAT).parse(dateString);
                    logger.debug(name + "date extracted: " + parsed);
                    return parsed;
                } catch (ParseException e) {
                    logger.error(e.getMessage(), e);
                }
            }


            return null;
        }

    }
}
