/*
 * Channel message asking the broker for its thread dump (answered with a ThreadDump), and the
 * maker of that dump: every live thread with its state, the lock it waits for, its whole stack
 * with the monitors it holds, and the synchronizers it owns.
 */
package project.commands;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DumpThreads")
public class DumpThreads {

    /**
     * Builds the dump as plain text from the platform ThreadMXBean, with one block per live
     * thread: a header line, then one line per stack frame, then any owned synchronizers, and a
     * blank line after each block.
     */
    public static String createThreadDump() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        StringBuilder sb = new StringBuilder();
        sb.append("Thread dump ").append(new Date()).append("\n\n");
        // Monitor and synchronizer data is requested only where the JVM supports it; otherwise
        // getLockedMonitors and getLockedSynchronizers return empty arrays and those lines simply
        // do not appear.
        for (ThreadInfo info : threads.dumpAllThreads(threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported())) {
            sb.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId())
                    .append(info.isDaemon() ? " daemon" : "").append(" prio=").append(info.getPriority())
                    .append(' ').append(info.getThreadState());
            if (info.getLockName() != null) {
                sb.append(" on ").append(info.getLockName());
            }
            // The owner is present only while this thread is blocked or waiting on a lock that
            // another thread holds.
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
            }
            sb.append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            for (int depth = 0; depth < stack.length; depth++) {
                sb.append("\tat ").append(stack[depth]).append('\n');
                // A monitor is printed under the frame whose depth matches its locked stack depth,
                // so a monitor at depth 0 follows the top frame; the whole monitor list is scanned
                // again for every frame.
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    if (monitor.getLockedStackDepth() == depth) {
                        sb.append("\t- locked ").append(monitor).append('\n');
                    }
                }
            }
            LockInfo[] synchronizers = info.getLockedSynchronizers();
            if (synchronizers.length > 0) {
                sb.append("\tLocked synchronizers:\n");
                for (LockInfo synchronizer : synchronizers) {
                    sb.append("\t- ").append(synchronizer).append('\n');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
