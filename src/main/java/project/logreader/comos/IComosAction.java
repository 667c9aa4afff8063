/*
 * Action names matched against the action column of COMOS log rows.
 */
package project.logreader.comos;

public class IComosAction {
	static final String CHECKOUT = "CHECKOUT";
	static final String CHECKIN = "CHECKIN";
	static final String RELEASE = "RELEASE";
	
}
