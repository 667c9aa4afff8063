/*
 * The commands a port can hold or a receiver can ask for. validateSupportByPort tells whether the
 * port (null for broker-wide commands) can run the command.
 */
package project.configXml;

import org.apache.commons.lang3.StringUtils;

public enum COMMAND_KEY {
    data_inquiry,
    status,
    start,
    stop,
    reread,
    restart,
    denial,
    allocations,
    sub_inquiry,
    custom,
    remove_license,
    remove_few_licenses,
    standby,
    save_option_file,
    upload_license_file,
    upload_license_file_reread,
    upload_license_file_restart,
    reset_license_file,
    reset_option_file,
    fetch_file,
    stop_transmitting,
    broker_restart,
    send_logs,
    create_allocation,
    delete_allocation,
    update_broker,
    enable_option_file,
    stop_watch_option_file;

    /**
     * Broker-wide commands need no port. Every other command needs one: custom and fetch_file run
     * on it without a command of their own; the commands a port runs itself must be configured on
     * it (restart needs stop and start, remove_few_licenses and the allocation commands need
     * remove_license and allocations), licence-file commands need an LM type with licence files
     * and option-file commands one with options files.
     */
    public void validateSupportByPort(Port p) throws InvalidCommandException {
        switch (this) {
            case standby:
            case stop_transmitting:
            case broker_restart:
            case update_broker:
            case send_logs:
                return;
            default:
                break;
        }
        if (p == null) {
            throw new InvalidCommandException(String.format("Command %s requires a port", this));
        }
        switch (this) {
            case custom:
            case fetch_file:
                // run on the port (its result parser, its files) without a command of their own
                break;
            case restart:
                requireCommand(p, stop);
                requireCommand(p, start);
                break;
            case remove_few_licenses:
                requireCommand(p, remove_license);
                break;
            case create_allocation:
            case delete_allocation:
                requireCommand(p, allocations);
                break;
            case upload_license_file:
            case upload_license_file_reread:
            case upload_license_file_restart:
            case reset_license_file:
                if (!p.isLicenseFileSupported()) {
                    throw new InvalidCommandException(String.format("Command %s is not supported by %s port %s: it has no license files",
                            this, p.getLMType(), p.getPortNumber()));
                }
                break;
            case save_option_file:
            case reset_option_file:
            case enable_option_file:
            case stop_watch_option_file:
                if (!p.isOptionsFileSupported()) {
                    throw new InvalidCommandException(String.format("Command %s is not supported by %s port %s: it has no options files",
                            this, p.getLMType(), p.getPortNumber()));
                }
                break;
            default:
                requireCommand(p, this);
                break;
        }
    }

    private static void requireCommand(Port p, COMMAND_KEY key) throws InvalidCommandException {
        Command command = p.getCommandByKey(key);
        if (command == null || StringUtils.isBlank(command.getCommandLine())) {
            throw new InvalidCommandException(String.format("Command %s is not configured for %s port %s",
                    key, p.getLMType(), p.getPortNumber()));
        }
    }
}
