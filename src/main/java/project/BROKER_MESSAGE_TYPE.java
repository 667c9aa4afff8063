/*
 * Lists the broker message kinds and tags each one with the commands API version it needs. It also
 * classifies which kinds are buffered and which may be sent in standby.
 */
package project;

import java.io.Serializable;

public enum BROKER_MESSAGE_TYPE implements Serializable {

	LogReader,
	PortStatus,
	VendorCycler,
	ExternalCommand,
	LicenseFiles,
	CompositeLogLicenseDataReaderMessage,
	BrokerCommandExecutionResult,
	BrokerKeepAlive,
	FilePart,
	
	BrokerConfiguration,
	
	GetBrokerCommands,
	BrokerConnectionIps(2),          //broker commands API v2
	TcpConnectionInfo(2),            //broker commands API v2
	PortAttributes(2)                //broker commands API v2
	;
	/**
	 * Version of the broker commands API supported by the message type.
	 */
	private final int version;
	
	/**
	 * Constants declared without an argument get version 1; only the three marked constants use
	 * version 2.
	 */
	private BROKER_MESSAGE_TYPE() {
		version = 1;
	}
	
	private BROKER_MESSAGE_TYPE(int version) {
		this.version = version;
	}
	
	public boolean isToBuffer(){
		// True for six kinds; BrokerKeepAlive, command results, FilePart, configuration,
		// GetBrokerCommands and the v2 kinds are never buffered.
		return equals(CompositeLogLicenseDataReaderMessage) || equals(ExternalCommand) || equals(LicenseFiles) || equals(PortStatus) || equals(LogReader) || equals(VendorCycler);
	}
	
	/**
	 * Returns the API version of the enum constant as an integer: 1, 2, etc.
	 *
	 * @return the API version number
	 */
	public int version() {
		return version;
	}
	
	public boolean forStandby() {
		return this.equals(GetBrokerCommands);
	}

}
