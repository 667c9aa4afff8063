/*
 * Runs the port's Etaps data-inquiry command with ETAPOutputParser as its result transformer, and
 * before the first run queries the Application log for 'Etaps LMService' events that contain
 * "Users:". parseSeed picks the latest such row, and runSeed stores its number in EtapRuntimeState
 * under the port, where ETAPOutputParser reads it as the feature total. The seed query runs at
 * most once per instance, guarded by an atomic flag.
 */
package norveDex.etap;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;

/**
 * Etaps data-inquiry command. On the first poll it seeds the total seat count
 * from the latest "Users: n" LMService event; the output is then turned into
 * the feature snapshot by {@link ETAPOutputParser}.
 */
public class EtapDataInquiry extends Command {

    private static final Logger logger = LoggerFactory.getLogger(EtapDataInquiry.class);

    /** CSV row: "timestamp","event data" */
    private static final Pattern CSV_ROW = Pattern.compile("^\"([^\"]*)\",\"([^\"]*)\"$");
    /** Seat count carried by an "Users: n" LMService event. */
    private static final Pattern USERS = Pattern.compile("Users:\\s*(\\d+)");

    /** Filters "Users:" events out of the Etaps LMService log in one query. */
    private static final String SEED_COMMAND = "powershell.exe -Command \"\n"
            + "$Filter = 'Users:'\n"
            + "Get-WinEvent -FilterHashtable @{\n"
            + "    LogName = 'Application'\n"
            + "    ProviderName = 'Etaps LMService'\n"
            + "} |\n"
            + "Sort-Object TimeCreated |\n"
            + "Select-Object TimeCreated, @{\n"
            + "    Name='EventData'\n"
            + "    Expression={\n"
            + "        [xml]$xml = $_.ToXml()\n"
            + "        $ns = New-Object System.Xml.XmlNamespaceManager($xml.NameTable)\n"
            + "        $ns.AddNamespace('e','http://schemas.microsoft.com/win/2004/08/events/event')\n"
            + "        $dataNodes = $xml.SelectNodes('//e:EventData/e:Data',$ns)\n"
            + "        if ($dataNodes) { ($dataNodes | ForEach-Object { $_.InnerText }) -join ' | ' } else { 'N/A' }\n"
            + "    }\n"
            + "} |\n"
            + "Where-Object { $_.EventData -like ('*' + $Filter + '*') } |\n"
            + "ConvertTo-Csv -NoTypeInformation\n"
            + "\"";

    private final Port port;
    /**
     * Set before the seed runs and never reset, so this instance does not retry a failed or empty
     * seed.
     */
    private final AtomicBoolean seeded = new AtomicBoolean(false);

    public EtapDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(commandSettings, port);
        mergeSettings(original);
        // Every poll's output goes through an ETAPOutputParser bound to the same port number the
        // seed is stored under.
        setResultTransformer(new ETAPOutputParser(port));
        this.port = port;
    }

    @Override
    protected String executeCommandLineImpl(String workingDirectory, Charset charset) throws CommandExecutionException {
        // The seed runs before the poll, so the first snapshot can already carry the seeded total.
        ensureSeeded();
        return super.executeCommandLineImpl(workingDirectory, charset);
    }

    /** Seeds the seat total once, on first poll. */
    private void ensureSeeded() {
        // compareAndSet lets exactly one caller run the seed; concurrent callers skip it and poll
        // without waiting for it to finish.
        if (seeded.compareAndSet(false, true)) {
            runSeed();
        }
    }

    private void runSeed() {
        String output;
        try {
            // The script sorts events by creation time, joins each event's Data values with " | ",
            // keeps the events containing "Users:" and prints them as CSV with a quoted header
            // row.
            Command seed = new Command(COMMAND_KEY.custom, COMMAND_EXECUTION_TYPE.ON_DEMAND, SEED_COMMAND);
            output = seed.executeCommandLine();
        } catch (Exception e) {
            // A failed seed query only logs a warning; the poll goes on and the total stays
            // unseeded for this port.
            logger.warn("ETAP startup seed query failed for port {}: {}", port.getPortAsNumber(), e.getMessage());
            return;
        }
        SeedSample sample = parseSeed(output);
        if (sample != null) {
            EtapRuntimeState.seed(port.getPortAsNumber(), sample.seats);
            logger.info("ETAP seed for port {}: {} seats as of {}",
                    port.getPortAsNumber(), sample.seats, sample.time);
        } else {
            logger.warn("ETAP startup seed found no 'Users:' events for port {}", port.getPortAsNumber());
        }
    }

    /** Returns the most recent "Users: n" sample, or null when none parse. */
    static SeedSample parseSeed(String output) {
        LocalDateTime latestTime = null;
        int latestSeats = -1;
        if (output != null) {
            // The CSV header row matches CSV_ROW but carries no "Users:", so it is skipped at the
            // next check.
            for (String line : output.split("\\R")) {
                Matcher row = CSV_ROW.matcher(line.trim());
                if (!row.matches()) {
                    continue;
                }
                Matcher users = USERS.matcher(row.group(2));
                if (!users.find()) {
                    continue;
                }
                try {
                    LocalDateTime ts = ETAPOutputParser.time(row.group(1));
                    // Only a strictly later timestamp replaces the current pick, so among rows
                    // with equal times the first one is kept. Example: a row at 9:00 AM with
                    // "Users: 5" and one at 10:00 AM with "Users: 8" give 8 seats.
                    if (latestTime == null || ts.isAfter(latestTime)) {
                        latestTime = ts;
                        latestSeats = Integer.parseInt(users.group(1));
                    }
                } catch (Exception ex) {
                    // Rows whose time text does not parse are only logged at debug level.
                    logger.debug("Skipping unparseable ETAP seed row: {}", line);
                }
            }
        }
        // latestSeats is returned only together with a set latestTime, so the initial -1 is never
        // returned as a seat count.
        return latestTime == null ? null : new SeedSample(latestTime, latestSeats);
    }

    /** One "Users: n" reading with its event time. */
    static final class SeedSample {
        final LocalDateTime time;
        final int seats;

        SeedSample(LocalDateTime time, int seats) {
            this.time = time;
            this.seats = seats;
        }
    }
}
