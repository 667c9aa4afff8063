/*
 * Makes one pass over the readers on each run. For each reader it feeds that reader's cached
 * license and status output to its port's extractor. When the result holds attributes, it wraps
 * them with the port's identity in a PortAttributesMessage and notifies observers synchronously on
 * the running thread.
 */
package project.portattributes;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.logreader.CompositeLogLicenseDataReader;
import project.messages.PortAttributesMessage;

public class PortAttributesWorker extends Observable implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PortAttributesWorker.class);
	private final List<CompositeLogLicenseDataReader> dataInquirySenders;

	public PortAttributesWorker(List<CompositeLogLicenseDataReader> dataInquirySenders) {
		super();
		this.dataInquirySenders = dataInquirySenders;
	}

	@Override
	public void run() {
		for (CompositeLogLicenseDataReader reader : dataInquirySenders) {
			try {
				Port port = reader.getPort();
				PortAttributeExtractor extractor = (PortAttributeExtractor) port.getPortAttributeExtractor();
				// A port without an extractor produces no attributes and is skipped.
				if (extractor == null) {
					continue;
				}
				Map<String, String> attributes = extractor.extract(reader.getCachedLicenseData(),
						reader.getCachedStatusOutput());
				// An empty or null result sends no message, so observers only receive messages
				// that carry data.
				if (attributes != null && !attributes.isEmpty()) {
					PortAttributesMessage message = new PortAttributesMessage(
							port.getServerName(),
							port.getPortAsNumber(),
							port.getReceiverProtocolName(),
							port.getLMType(),
							attributes);
					// Observable ignores notifyObservers unless setChanged was called first.
					setChanged();
					notifyObservers(message);
				}
			} catch (Exception e) {
				logger.warn("Failed to extract port attributes for " + reader.getPort() + ": " + e.getMessage(), e);
			}
		}
	}
}
