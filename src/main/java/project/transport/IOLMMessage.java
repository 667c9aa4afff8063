/*
 * A message the transport can deliver: its legacy XML text, the REST request that carries it to a
 * receiver at the given URL, and the version of the broker API that request uses.
 */
package project.transport;

import org.apache.http.client.methods.HttpUriRequest;

public interface IOLMMessage {

    String toXML();

    HttpUriRequest asRestRequest(String destination);

    int getAPIVersion();
}
