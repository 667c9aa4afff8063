/*
 * State a transport hands over to the one built after it for the same receiver, so that a
 * reconnect does not start from nothing (OpenLmTransport keeps its access token in it).
 */
package project.transport;

public interface ITransportCarryoverState {
}
