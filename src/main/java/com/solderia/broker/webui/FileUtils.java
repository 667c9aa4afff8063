/*
 * Turns a slash-separated path from the UI into a path that uses the platform separator.
 */
package com.solderia.broker.webui;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import tools.SystemTools;

public class FileUtils {

    /**
     * Convert path from user format (elements separated by '/') into local format.
     */
    public static String normalizeFilePath(String pathFromUI) {
        // Blank segments from repeated or trailing slashes are dropped, and every kept segment
        // gets a trailing separator. On Windows C:/Logs//app becomes C:\Logs\app\, and on Linux
        // /opt/lm becomes /opt/lm/. A leading slash survives only on Linux.
        String[] pathElements = pathFromUI.split("/");
        StringBuilder sb = new StringBuilder();

        if ((SystemTools.isLinux() && pathFromUI.startsWith("/"))) {
            sb.append(File.separator);
        }
		
	    for (String pathElement : pathElements) {
            if (!StringUtils.isBlank(pathElement)) {
                sb.append(pathElement);
                sb.append(File.separator);
            }
        }
        return sb.toString();
    }
}
