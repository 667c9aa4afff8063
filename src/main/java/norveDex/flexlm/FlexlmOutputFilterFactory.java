/*
 * Chooses the wrapper for a port's command output: when reservation filtering is off in the port
 * configuration the stream is returned unchanged, otherwise it is wrapped in a FlexlmOutputFilter.
 */
package norveDex.flexlm;

import java.io.OutputStream;

import project.configXml.CommandOutputFilterFactory;
import project.configXml.Port;

public class FlexlmOutputFilterFactory implements CommandOutputFilterFactory<FlexlmOutputFilter> {
    final boolean filterReservations;

    public FlexlmOutputFilterFactory(Port port) {
        this.filterReservations = port.isFilterFlexLMReservations();
    }

    @Override
    public OutputStream wrap(OutputStream out) {
        if (!filterReservations) {
            return out;   // filtering disabled — pass through unchanged
        }
        return new FlexlmOutputFilter(out);
    }
}
