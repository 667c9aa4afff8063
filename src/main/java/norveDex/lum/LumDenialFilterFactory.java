/*
 * Creates denial-report filters whose age window is three times the configured denial command
 * interval.
 */
package norveDex.lum;

import java.io.OutputStream;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandOutputFilterFactory;
import project.configXml.Port;

/**
 * The factory to create new instances of the {@link LumFilteredDenialStream}.
 */
public class LumDenialFilterFactory implements CommandOutputFilterFactory<LumFilteredDenialStream> {
    private final int timeInterval;

    public LumDenialFilterFactory(Port port) {
        Command denial = port.getCommandByKey(COMMAND_KEY.denial);
        timeInterval = denial.getTimeInterval();
    }

    @Override
    public OutputStream wrap(OutputStream out) {
        // Example: an interval of 300 gives a 900-second window.
        return new LumFilteredDenialStream(out, timeInterval * 3);
    }
}
