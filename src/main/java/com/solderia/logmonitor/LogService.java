/*
 * Receives the licence events that a log parser recognises (a take, a release or a denial of a
 * feature by a user on a workstation) and the requests for a TIMESTAMP line.
 */
package com.solderia.logmonitor;

import com.solderia.logmonitor.xml.Workstation;

import java.time.LocalDateTime;

public interface LogService {

    void take(Workstation workstation, LocalDateTime date, String feature);

    void release(Workstation workstation, LocalDateTime date, String feature);

    void denied(Workstation workstation, LocalDateTime date, String feature, String reason);

    void timestamp();
}
