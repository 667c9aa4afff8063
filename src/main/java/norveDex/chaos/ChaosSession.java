/*
 * One entry of the sessions array, bound by field: the product in use, the client host name and
 * the session start, whose zoned timestamp ChaosJSONParser's deserializer turns into local time.
 */
package norveDex.chaos;

import java.time.LocalDateTime;

public class ChaosSession {

    ChaosProduct product;
    String hostname;
    LocalDateTime at;

}
