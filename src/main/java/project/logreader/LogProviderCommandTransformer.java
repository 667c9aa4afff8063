/*
 * A command result transformer that also produces log data (denials, usage lines) while it works;
 * CompositeLogLicenseDataReader sets the consumer that adds it to the composite message.
 */
package project.logreader;

public interface LogProviderCommandTransformer {
    void setCommandLogConsumer(LogDataConsumer consumer);
}
