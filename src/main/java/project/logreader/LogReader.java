/*
 * Tails one configured log file on a schedule and hands each batch of complete lines to a
 * LogDataConsumer, tagged with server, port, interval, type and vendor. Each run() takes a lock,
 * restores or repairs the read position, reads up to one buffer of characters from the saved
 * position, and advances the position past the last line break it sent. The position, a CRC of the
 * file's first 5120 bytes and a date are saved to a per-file marker file, so a restart resumes
 * where it left off. If the header CRC no longer matches, the file is treated as replaced: the
 * tail of a rolled copy is read when one can be found, and reading restarts at zero. For file-name
 * patterns, the reader moves to the newest matching file once the current one is fully read, and
 * writes the new path back into the shared configuration.
 */
package project.logreader;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

import project.AbstractSenderObject;
import project.configXml.ConfigFile;
import project.configXml.LogFile;
import project.configXml.Port;

public class LogReader extends AbstractSenderObject {
	private static final Logger logger = LoggerFactory.getLogger(LogReader.class);
	/**
	 * Shared by all instances; the static block below limits deserialization to this package and
	 * gives the marker class a fixed XML element name, so marker files stay readable.
	 */
	protected static final  XStream xStream=new XStream(new StaxDriver());

	/**
	 * 1 << 30 is 1,073,741,824 bytes; past this size, counting UTF characters is logged as slow.
	 */
	private static final long LOG_SIZE_WARNING = 1L << 30;//1GB
	private static final int CHECKSUM_HEADER_SIZE = 1024 * 5;
	/**
	 * When more than 256 characters are still unread after a run, the runImmediately callback is
	 * invoked instead of waiting for the next interval.
	 */
	private static final int BYTES_UNREAD_TO_RUN_IMMEDIATLY = 256;
	private static final String EOL = System.getProperty("line.separator");
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. A marker older than one day is ignored, and reading
	 * starts at the end of the file.
	 */
	static final long EXPIRATION_PERIOD = 24*60*60*1000L;
	Runnable runImmediatellyCallback;
	protected File file;
    /**
     * Measured in characters, not bytes, because it is applied with Reader.skip on the decoded
     * stream.
     */
    protected long file_pointer;
    protected long checksum;
    /**
     * Number of header bytes covered by checksum; never more than CHECKSUM_HEADER_SIZE.
     */
    protected long crcPosition = 0;
	protected Date extractedDate;
	protected final LogFile logFileConfig;
	protected int charsRead;
	/**
	 * True only when the last read filled the whole buffer, which means more data is probably
	 * waiting.
	 */
	protected boolean immediateRunAllowed = true;
	protected String server;
    protected int port;
	/**
	 * tryLock in run() drops a run that overlaps a still-active one instead of queueing it.
	 */
	private Lock lock = new ReentrantLock();
    volatile boolean initialized;
	private Pattern vendorPattern;

	private char[] buffer;

    private LogDataConsumer logDataConsumer;

	static {
		xStream.allowTypesByWildcard(new String[] {"project.logreader.*"});
		xStream.alias("SoldeRiaBrokerLogMark", LogReader.DatePositionHolder.class);
	}


    public LogReader(String server, int port, LogFile logFileConfig) {
        logger.info(String.format("LogReader for Server:%s\nPort:%d\nPath:%s\nUse as Pattern:%s\nInterval:%d\nSize limit:%d\nDesc:%s\nEnabled:%s\nType:%s",
                server, port, logFileConfig.getFilePath(), logFileConfig.getIsFileNamePattern(), logFileConfig.getTimeInterval(),
                logFileConfig.getSizeLimit(), logFileConfig.getDescription(), logFileConfig.getIsEnabled(), logFileConfig.getType()));

        this.server = server;
        this.port = port;
		this.logFileConfig = logFileConfig;
        // The capacity is the configured size limit times 1000 characters; for example, a limit of
        // 64 gives a 64,000-char buffer. The same buffer is reused by findRolledFileAndRead.
        buffer = new char[logFileConfig.getSizeLimit()*1000];

		file = new File(logFileConfig.getFilePath());
		// For a pattern, the configured path is replaced with the newest matching file. The config
		// file is rewritten only when that file differs.
		if (logFileConfig.getIsFileNamePattern()) {
			logger.info("Looking up for a most actual log by the pattern: " + file.getAbsolutePath());
			File newest = findTheNewestFile();
			if (!file.equals(newest)) {
				updateConfigFileLogPath(newest);
				file = newest;
			}
			logger.info("The most actual log to read is: " + file.getAbsolutePath());
		}
		if (!file.exists()) logger.warn("File doesn't exist: " + file.getAbsolutePath());
		if (!file.canRead()) logger.warn("File is not readable: " + file.getAbsolutePath());
		logger.info("New LogReader created for reading file: " + file.getAbsolutePath());
		// A missing file leaves initialized false; run() retries initialization on each call until
		// it succeeds.
		initialized = initializePositionAndDate();

		try {
			if (StringUtils.isNotBlank(logFileConfig.getVendorPattern())) {
				vendorPattern = Pattern.compile(logFileConfig.getVendorPattern());
			}
			// The whole file is scanned only while no vendor is set and a pattern exists; anyMatch
			// stops at the first line that yields a vendor.
			if (isMissingVendorName()) {
				try(Stream<String> lines = Files.lines(file.toPath(), getSafeCharset())) {
					lines.anyMatch(this::extractVendor);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to scan log file for vendor name. Please make sure to configure it. " + e.getMessage(), e);
		}
	}

	/**
	 * Needs vendorPattern to be non-null (callers check isMissingVendorName first). Capture group
	 * 1 becomes the vendor, which is stored both in memory and in the config file. Returning true
	 * stops the caller's line scan.
	 */
	boolean extractVendor(String line) {
		Matcher matcher = vendorPattern.matcher(line);
		if (matcher.find()){
			String vendor = matcher.group(1);
			logFileConfig.setVendor(vendor);
			updateConfigFileVendor(vendor, logFileConfig);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rewrites the first LogFile entry of this server/port whose directory matches the new file's
	 * directory and whose name fits the same pattern. The in-memory path changes only when
	 * updateInFile reports success, and getLogMarkerPath derives the marker name from that path.
	 */
	private void updateConfigFileLogPath(File newFile) {
		logger.info(String.format("Need to update broker.xml for the new log path found by pattern. %s -> %s ", file.getName(), newFile.getName()));
		boolean updated = ConfigFile.Instance().updateInFile(new ConfigFile.Updater() {
			@Override
			public ConfigFile update(ConfigFile config) {
				Port port = config.getPort(server, LogReader.this.port);
				ArrayList<LogFile> logFiles = port.getLogFiles();
				for (LogFile logFile : logFiles) {
					File configuredFile = new File(logFile.getFilePath());
					File dir = configuredFile.getParentFile();
					File pattern = configuredFile;
					String patternName = pattern.getName();
					if (newFile.getParentFile().equals(dir) && LogFile.sameNamePattern(newFile.getName(), patternName)) {
						logger.info(String.format("Found broker.xml LogFile entry to update %s -> %s", logFile.getFilePath(), newFile.getAbsolutePath()));
						logFile.setFilePath(newFile.getAbsolutePath());
						break;
					}
				}
				return config;
			}
		});
		if (updated) {
			logFileConfig.setFilePath(newFile.getAbsolutePath());
		}
	}

	/**
	 * Finds the port again in the freshly loaded config by server name and number, adds the vendor
	 * to the port's list, and sets it on the entry with the same file path.
	 */
	private void updateConfigFileVendor(String vendor, LogFile logFile) {
		ConfigFile.Instance().updateInFile(new ConfigFile.Updater() {
			@Override
			public ConfigFile update(ConfigFile configFile) {
				Port parentPort = logFile.getParentPort();
				Port port = configFile.getPort(parentPort.getServerName(), Integer.parseInt(parentPort.getPortNumber()));
				port.addVendorIfNotExist(vendor);
				Optional<LogFile> existing = port.getLogFiles().stream().filter(lf -> logFile.getFilePath().equals(lf.getFilePath())).findFirst();
				existing.get().setVendor(vendor);
				return configFile;
			}
		});
	}

	boolean isMissingVendorName() {
		return StringUtils.isBlank(logFileConfig.getVendor()) && vendorPattern != null;
	}

    protected boolean validFilePointer() throws IOException {
		// The non-short-circuit & makes recalcChecksum run even when the length test fails, so
		// checksum and crcPosition are always refreshed for the current header.
		return fileLengthInChars(file) >= file_pointer & recalcChecksum(checksum, crcPosition);
    }

	private boolean recalcChecksum(long crcToValidate, long oldCrcPosition) throws IOException {
		return recalcChecksum(file, crcToValidate, oldCrcPosition, (c, i) -> {
			checksum = c.getValue();
			crcPosition = i;
		});
	}

	/**
	 * Validates the CRC over min(length, 5120, oldCrcPosition) bytes, then continues the same CRC
	 * up to min(length, 5120) and passes the result and its end position to the consumer. Example:
	 * old position 2000 and an 8000-byte file give validation over 2000 bytes, then a new CRC over
	 * 5120. With oldCrcPosition 0, zero bytes are checked and a CRC of 0 matches, so
	 * recalcChecksum(0, 0) just computes a fresh header CRC.
	 */
	private boolean recalcChecksum(File file, long crcToValidate, long oldCrcPosition, BiConsumer<CRC32, Integer> crcPositionConsumer) throws IOException {
		boolean valid = false;
		long fileLength = fileLengthInChars(file);
		int bytes2validate = (int) Math.min(fileLength, Math.min(CHECKSUM_HEADER_SIZE, oldCrcPosition));
		int bytes2recalculate = (int) Math.min(fileLength, CHECKSUM_HEADER_SIZE);
		logger.debug("Validating " + bytes2validate + " bytes");
		logger.debug("Recalculating for " + bytes2recalculate + " bytes");

		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			CRC32 crc32 = new CRC32();
			int pos;
			for (pos = 0; pos < bytes2validate; pos++) {
				crc32.update(is.read());
			}
			valid = crcToValidate == crc32.getValue();
			logger.debug("Previous CRC = " + crcToValidate);
			if (!valid) {
				logger.debug("!!! Invalid !!! New CRC = " + crc32.getValue());
			}
			for (; pos < bytes2recalculate; pos++) {
				crc32.update(is.read());
			}
			logger.debug("Update CRC to " + crc32.getValue());
			crcPositionConsumer.accept(crc32, bytes2recalculate);
		}
		return valid;
	}

    /**
     * Scans the chunk line by line for a vendor only while one is missing. setLogDataConsumer must
     * have been called first.
     */
    protected void logRead(String info) {
		if (isMissingVendorName()) {
			StringTokenizer st = new StringTokenizer(info, "\n");
			while (st.hasMoreTokens() && !extractVendor(st.nextToken())) {}
		}
		logDataConsumer.consume(info, getLogDate(), server, port, logFileConfig.getTimeInterval(), logFileConfig.getType(), logFileConfig.getVendor());
	}

	@Override
	public int getTimeInterval() {
		return logFileConfig.getTimeInterval();
	}

	@Override
	public void run() {
		// Runs before the lock is taken, so even a cancelled run captures the port's logging
		// context.
		logFileConfig.getParentPort().captureLoggingContext();
		if (!lock.tryLock()) {
			logger.info(String.format("LogReader [%s]:[%s] is already running. Execution cancelled", server, port));
			return;
		}
		try {
			logger.info(String.format("start LogReader server:[%s], port:[%s] thread work", server, port));
			if (!initialized) {
				logger.info("Retry to initialize LogReader");
				initialized = initializePositionAndDate();
				if (!initialized)
				{
					logger.warn("Initialization failed. Cancel log reading.");
					return;
				}
			}
			doRun();
		} finally {
			lock.unlock();
		}
		// Checked after unlock so that a callback which schedules or runs this reader again is not
		// blocked by this lock.
		if (needToRunImmediatly() && immediateRunAllowed) runImmediately();
	}

    private void runImmediately() {
		if (runImmediatellyCallback != null)
            runImmediatellyCallback.run();
    }

	public void setRunImmediatellyCallback(Runnable runImmediatellyCallback) {
		this.runImmediatellyCallback = runImmediatellyCallback;
	}

	private boolean needToRunImmediatly() {
		long fileLengthInChars = fileLengthInChars(file);
		boolean immediate = fileLengthInChars - file_pointer > BYTES_UNREAD_TO_RUN_IMMEDIATLY;
		if (immediate){
			logger.info(String.format("File size: %s, file pointer: %s",fileLengthInChars,file_pointer));
		}
		return immediate;
	}

    /**
     * Steps: optionally switch to a newer pattern match, verify the pointer against length and
     * header CRC, read one buffer, send only whole lines, then persist the marker. The backups
     * keep the pre-validation values, because validFilePointer overwrites checksum and
     * crcPosition.
     */
    protected void doRun() {
		if (logFileConfig.getIsFileNamePattern()) {
			checkForNewerLog();
		}

        Charset charset = getSafeCharset();
		long checksumBackup = checksum;
        long filePointerBackup = file_pointer;
        long crcPositionBackup = crcPosition;
        try {
            if(!validFilePointer()) {
                // A rolled copy is searched only for fixed paths that were actually read before;
                // pattern-based readers find new files through checkForNewerLog instead.
                if (!logFileConfig.getIsFileNamePattern() && checksumBackup > 0 && filePointerBackup > 0) {
                	findRolledFileAndRead(checksumBackup, crcPositionBackup, filePointerBackup);
				}
                file_pointer = 0;
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return;
        }

        try (Reader stream = new BufferedReader(new InputStreamReader(new FileInputStream(file),charset))){
        	
            long skipped = stream.skip(file_pointer);
            if(skipped < file_pointer)
            {
                logger.warn(String.format("Skipped only %s of %s for %s",skipped, file_pointer, file.getAbsolutePath()));
            }
			charsRead = 0;

            if ((charsRead = stream.read(buffer)) != -1) {
            	immediateRunAllowed = charsRead == buffer.length;
            	if(immediateRunAllowed) {logger.info("Immediate run allowed: buffer is full");}
				String str = String.valueOf(buffer, 0, charsRead);
				// Shadows the field from here on, so later log messages that use this.charsRead
				// report the raw read count, not the adjusted one.
				int charsRead = str.length();
                logger.debug("Read data from: " + file.getAbsolutePath() + ":\n" + str);
                int eolLength = EOL.length();
                int lastEolIndex = str.lastIndexOf(EOL);
                // Falls back to a bare '\n' when the platform separator does not occur in the
                // data, for example "\n"-terminated files read where the separator is "\r\n".
                if (lastEolIndex == -1) {
                	// workaround for the files where save w/o eol characters
                    lastEolIndex = str.lastIndexOf('\n'); // fall back to a bare line feed
                    eolLength = 1;
                }
                // The whole unterminated remainder is sent only when it reaches the end of the
                // file and a newer file exists, because no more text will be appended to it.
                if (lastEolIndex <= 0 && logFileConfig.getIsFileNamePattern() && file_pointer + charsRead >= fileLengthInChars(file)) {
                	logger.debug("No EOL in buffer data and log file name is a pattern");
                	File newerFile = findTheNewestFile();
                	if (!newerFile.equals(file)) {
                		logger.debug("A newer log file exists. Send everything to server until end of the file");
						logRead(str);
                		file_pointer += charsRead;
					} else {
						logger.info(String.format("There's no newer file and there's no EOL in %s chars read. Immediate run is not allowed", this.charsRead));
						immediateRunAllowed = false;
					}
				}
                // Only text up to the last line end is sent. The pointer advances by that text
                // plus the separator, so a partial last line is read again next time. Example:
                // "a\nbc" with "\n" sends "a" and advances 2. An index of 0 counts as no line.
                if (lastEolIndex > 0) {
                    str = str.substring(0, lastEolIndex);
                    charsRead = str.length() + eolLength;
					logger.debug(String.format("find last EOL at index [%s], new str is [%s], charsRead=[%s]", lastEolIndex, str, this.charsRead));
                    logRead(str);
                    file_pointer += charsRead;
                }
                else
				{
					logger.warn("No lines found in the log file data. The file might be invalid: " + file.getAbsolutePath());
					immediateRunAllowed = false;
				}
            }
            else {
            	immediateRunAllowed = false;
			}
		} catch (FileNotFoundException fne) {
			logger.error("Unable to find file " + logFileConfig.getFilePath() + " as pattern:" + logFileConfig.getFilePath() + " due to: " + fne.getMessage(), fne);
		} catch (IOException e) {
			logger.error("Unable to read file " + logFileConfig.getFilePath() + " as pattern:" + logFileConfig.getFilePath() + " due to: " + e.getMessage(), e);
		}

		try {
			// When no catch-up run follows, the stored date is set to now.
			if(!immediateRunAllowed)
				extractedDate=new Date();
			storePosition(new DatePositionHolder(getLogDate(), file_pointer, checksum, crcPosition, file.getAbsolutePath()));
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
		logger.debug("end LogReader thread work");
	}

	/**
	 * Reads the rest of the newest rolled copy of the file, starting at the old pointer. It does
	 * so only if that copy is a different file, is longer than the pointer and has the same header
	 * CRC as before. The no-op consumer leaves this reader's own checksum untouched, and
	 * everything remaining is sent as one chunk.
	 */
	private void findRolledFileAndRead(long checksum, long crcPosition, long filePointer) throws IOException {
		File rolledFile = LogFile.findTheNewestRolledFile(file);
		if (!file.equals(rolledFile) && filePointer < rolledFile.length()) {
			if (recalcChecksum(rolledFile, checksum, crcPosition, (c, i) -> {    // c - crc, i - bytes2recalculate
			})) {
				logger.debug("Detected rolled file " + rolledFile.getAbsolutePath());
				try (Reader stream = new BufferedReader(new InputStreamReader(new FileInputStream(rolledFile), getSafeCharset()))) {
					long skipped = stream.skip(filePointer);
					if (skipped < filePointer) {
						logger.warn(String.format("Skipped %s of %s for %s", skipped, filePointer, rolledFile.getAbsolutePath()));
					}
					StringBuilder sb = new StringBuilder();
					int bytesRead;
					while ((bytesRead = stream.read(buffer)) != -1) {
						sb.append(buffer, 0, bytesRead);
					}
					if (sb.length() > 0) {
						String data = sb.toString();
						logger.trace("Adding log data entry from the rolled file:\n " + data);
						logRead(data);
					} else {
						logger.debug("No data to read from the rolled file");
					}
				}
			}
		}
	}

	/**
	 * Returns the byte length for non-UTF charsets. For UTF charsets it decodes the whole file and
	 * counts characters, so the result is in the same units as file_pointer. A negative length is
	 * reread as an unsigned 32-bit value.
	 */
	private long fileLengthInChars(File file) {
        Charset charset = getSafeCharset();
		long length = file.length();
		if (length < 0) {
			length = Integer.toUnsignedLong((int)length);
			logger.error("The log file " + file.getAbsolutePath() + " is too big. System returned negative file size. Please roll the file over.");
		}
		if(!charset.displayName().contains("UTF")) {
			return length;
		}
		if(length > LOG_SIZE_WARNING) {
			logger.error("Potential performance regression! The log file " + file.getAbsolutePath() + " is too big for UTF processing. Roll the file or change encoding to ASCII or another 8bit charset");
		}
		try(Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),charset))) {
			char[] buffer=new char[8192];
			int l=0;
			int inc;
			while((inc=reader.read(buffer))>=0){
				l+=inc;
			}
			return l;
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
			return length;
		}
	}

    /**
     * A null charset name gives the platform default, and so does an unknown or invalid name,
     * after the error is logged.
     */
    protected Charset getSafeCharset() {
        String charsetName = logFileConfig.getCharset();
        Charset charset;
        try {
            charset=charsetName==null?Charset.defaultCharset():Charset.forName(charsetName);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            charset=Charset.defaultCharset();
        }
        return charset;
    }

    /**
     * Switches files only after the current one has been read to its end, so lines still unread in
     * the old file are not skipped.
     */
    private void checkForNewerLog() {
		logger.info("Check if there are newer log files in the same directory");
		File newLog = findTheNewestFile();
		boolean readComplete = file_pointer >= fileLengthInChars(file);
		boolean newFileFound = !file.equals(newLog);
		logger.info(String.format("Read complete: %s \t New log found: %s",readComplete, newFileFound));
		if (readComplete && newFileFound) {
			updateConfigFileLogPath(newLog);
			file = newLog;
			file_pointer = 0;
			logger.info("Scanning the new log file: " + file.getAbsolutePath());
		}
	}

	public File findTheNewestFile() {
		return LogFile.findTheNewestFileMatchingPattern(file);
	}

    /**
     * The default start is the end of the file, so only new data is sent. A missing or invalid
     * marker keeps that default, and so does an expired one. A valid marker restores position and
     * date; if its checksum or position no longer fit the file, the marker is renamed to .bak and
     * reading restarts from zero.
     */
    protected boolean initializePositionAndDate() {

		if (!file.exists()){
        	logger.warn("File doesn't exist. Initialization canceled. " + file.getAbsolutePath());
        	return false;
		}
		long fileSize = fileLengthInChars(file);
        file_pointer = fileSize;
        DatePositionHolder holder = loadPosition();
        try {
        	if(holder != null && !invalid(holder)) {
        		if(holder.expired()) {
					logger.info("Marker file expired");
					recalcChecksum(0, 0);
					file_pointer = fileSize;
					extractedDate = new Date();
				}
				else {
					file_pointer = holder.position;
					extractedDate = holder.date;
					boolean invalidChecksum = !recalcChecksum(holder.checksum, holder.crcPosition);
					boolean invalidPosition = fileSize < file_pointer;
					logger.info("Marker file loaded");
					if (invalidPosition || invalidChecksum) {
						if (logFileConfig.getIsFileNamePattern()) {
						}
						logger.info(String.format("Marker file not actual. invalidChecksum=%s, invalidPosition=%s", invalidChecksum, invalidPosition));
						File markerFile = getLogMarkerPath();
						if (markerFile.exists()) {
							File backup = new File(markerFile.getParent(),markerFile.getName() + ".bak");
							boolean renamed = markerFile.renameTo(backup);
							if (!renamed) {
								logger.warn(String.format("Failed to rename %s to %s", markerFile.getName(), backup.getName()));
							}
						}
						setNewFileDetected();
					}
				}
        	}
			else {
				recalcChecksum(0, 0);
				extractedDate = new Date();
			}
			logger.info(String.format("new LogReader:[%s] , start from current position:[%s] at [%s]", logFileConfig.getFilePath(), file_pointer, extractedDate));
        	return true;
		}
        catch (IOException e) {
        	logger.error("LogReader initialization failed", e);
        	return false;
		}
    }

	/**
	 * A marker is rejected if it has no date, if its date lies in the future, or if it records a
	 * different absolute file path; a marker without a path is accepted.
	 */
	private boolean invalid(DatePositionHolder holder) {
        if (holder.date == null) {
        	logger.error("Marker file is invalid. No date");
        	return true;
		}
		if (new Date().compareTo(holder.date) < 0) {
			logger.error(String.format("Marker file is invalid. Date is in future: %s", holder.date));
			return true;
		}

        if (holder.fullPath != null) {
            File configuredFile = file.getAbsoluteFile();
            File markerFile = new File(holder.fullPath).getAbsoluteFile();
            if (!configuredFile.equals(markerFile)) {
                return true;
            }
       }
        return false;
	}

	/**
	 * Position 0 together with a null date is the state that isNewFileDetected tests for.
	 */
	void setNewFileDetected() {
		file_pointer = 0;
		extractedDate = null;
	}

	boolean isNewFileDetected() {
		return file_pointer == 0 && extractedDate == null;
	}

	public static  String getXMLString(Document doc){
		DOMImplementationLS ls=(DOMImplementationLS)doc.getImplementation();
		LSSerializer serializer=ls.createLSSerializer();
		String xml= serializer.writeToString(doc);
		return xml;
	}



	public boolean isRealtime() {
		return true;
	}


	/**
	 * Get log date, default implementation return
	 * current time
	 */
	protected Date getLogDate()
	{
		return new Date();
	}



	protected File getLogMarkerPath(){


		// A relative directory, so it resolves against the process working directory.
		File path=new File("markerfiles");


		File file=new File(logFileConfig.getFilePath());
		Port port = logFileConfig.getParentPort();

		// The file name is built from server name, port number and log file name; two logs with
		// the same name in different directories of one port share one marker.
		String name = String.format("%s_%s_%s.brmrk",port.getServerName(),port.getPortNumber(),file.getName());
		File storeFile=new File(path.getAbsolutePath(),name);


		return storeFile;
	}

	/**
	 * Any read or parse failure is logged and treated as no marker. Milliseconds are truncated to
	 * match what storePosition writes.
	 */
	protected DatePositionHolder loadPosition(){


			File file=getLogMarkerPath();
			if(!file.exists()){
				logger.error(String.format("broker marker position file [%s] does not exist . ",file.getAbsolutePath()));
				return null;
			}
			try(
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
					) {

				DatePositionHolder marker = (DatePositionHolder)xStream.fromXML(in);
				if (marker.date != null)
					marker.date = DateUtils.setMilliseconds(marker.date,0);
				return marker;
			}
			catch (Exception e) {
				logger.error(e.getMessage(),e);
				return null;
			}


	}

	/**
	 * Store position to 'marker file'
	 * 
	 *  Date milliseconds part will be truncated at this point
	 */

	protected void storePosition(DatePositionHolder marker) throws  IOException {
		
		if(marker.date!=null)
			marker.date= DateUtils.setMilliseconds(marker.date,0);

		// Overwrites any previous marker, creating the markerfiles directory on first use.
		File storeFile=getLogMarkerPath();
		File parentFolder=storeFile.getParentFile();
		if(!parentFolder.exists())
			parentFolder.mkdirs();
		
		try(
				BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(storeFile))
				)
		{
			xStream.toXML(marker, out);
		}


	}


	/**
	 * Log marker: date, position and checksum saved to the marker file
	 *
	 */

	static class DatePositionHolder implements Serializable {
		private static final Logger logger = LoggerFactory.getLogger(LogReader.DatePositionHolder.class);
		Date date;
		/**
		 * Set when the holder is built and written into the XML with the other fields, so expiry
		 * counts from when the marker was stored, not from when it is loaded.
		 */
		long expires;
		final long position;
		final long checksum;
		final long crcPosition;
		final String fullPath;

		DatePositionHolder(Date date, long position, long checksum, long crcPosition, String fullPath) {
			this.date = date;
			this.position = position;
			this.checksum = checksum;
			this.crcPosition = crcPosition;
			this.fullPath = fullPath;
			expires = System.currentTimeMillis() + EXPIRATION_PERIOD;
		}

		public boolean expired() {
			long systemTime = System.currentTimeMillis();
			// A marker becomes expired exactly when the current time reaches expires.
			boolean result = systemTime >= expires;
			logger.debug(String.format("Checking if marker expired. Marker expiration time: %s Curret system time: %s. result: %s", expires,systemTime,result));
			return result;
		}
	}



    public void setLogDataConsumer(LogDataConsumer xmlMessageBuilder) {
        this.logDataConsumer = xmlMessageBuilder;
    }

    public String getLogType(){
		return logFileConfig.getType();
	}

	public String getVendor(){
		return logFileConfig.getVendor();
	}

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

}
