/*
 * Singleton observer that writes incoming XML documents to files during a recording window.
 * StartRecording messages set the window, the output directory and the server-to-ports filter, and
 * StopRecording ends the window early. update checks the window, turns messages into XML and
 * passes them to record. record filters by server and port on the caller's thread and queues the
 * file write on a single background thread. Each accepted document is appended to a file named by
 * server, port and window, behind a marker line holding milliseconds since the start.
 */
package project.recorder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;

import project.commands.StartRecording;
import project.commands.StopRecording;
import project.configXml.Recording;
import project.messages.AbstractMessage;

import tools.messaging.BrokerMessageChannel;
import tools.messaging.BrokerMessageListener;

public class Recorder implements Observer {
	private static final Logger logger = LoggerFactory.getLogger(Recorder.class.getName());
	/**
	 * Created lazily by the synchronized getInstance, so the broker listeners are registered only
	 * once.
	 */
	private static Recorder instance;
	/**
	 * Maps a server name to its accepted ports; null until the first StartRecording.
	 */
	Map<String, Set<String>> servers;
	/**
	 * Starts at 0, so update records nothing and accept never reads a null servers map before a
	 * recording is started.
	 */
	private volatile long recordingEndsAt;
	private long recordingStartedAt;
	TransformerFactory tFactory;
	Transformer transformer;
	File logDir;
	/**
	 * One worker thread runs the writes in submission order, so appends to the same file never
	 * interleave.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized Recorder getInstance() {
		if (instance == null) {
			instance = new Recorder();
		}
		return instance;
	}

	private Recorder() {
		tFactory = TransformerFactory.newInstance();
		try {
			transformer = tFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			logger.error(e.getMessage(), e);
		}
		BrokerMessageChannel.getInstance().addMessageListener(StartRecording.class,
				new BrokerMessageListener<StartRecording>() {
					@Override
					public void messageReceived(StartRecording message) {
						Recording conf = message.getConfig();
						if (logger.isDebugEnabled()) {
							logger.debug(conf.toString());
						}
						reconfigure(conf);
						logger.info("Recording reconfigured (started)");
					}
				}).addMessageListener(StopRecording.class,
				new BrokerMessageListener<StopRecording>() {
					@Override
					public void messageReceived(StopRecording message) {
						// Zero makes every later time check in update fail; the directory and
						// filter stay as they were.
						recordingEndsAt = 0;
						logger.info("Recording stopped");
					}
				});
	}

	private synchronized boolean reconfigure(Recording recording) {
		recordingStartedAt = System.currentTimeMillis();
		this.logDir = new File(recording.getPath());
		this.servers = recording.getPorts();
		// For example, a getRecordingMs of 60000 ends the window 60 seconds after this call.
		recordingEndsAt = recordingStartedAt + recording.getRecordingMs();
		return true;
	}

	public void record(final Document document) {
		// The server and port are read on the caller's thread, so rejected documents are never
		// queued.
		final ServerPort serverPort = extractPort(document);
		boolean accepted;
		synchronized (this) {
			accepted = accept(serverPort);
			serverPort.startedAt = recordingStartedAt;
			serverPort.endsAt = recordingEndsAt;
			serverPort.dir = logDir;
		}
		if (accepted) {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						record(document, serverPort);
					} catch (Throwable e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		}
	}

	private boolean accept(ServerPort serverPort) {
		Set<String> ports = servers.get(serverPort.server);
		// The server must be a key in the map. A document without a port, or a server mapped to a
		// null or empty set, accepts every port; otherwise server "a" with {"27000"} accepts only
		// port "27000".
		return servers.containsKey(serverPort.server) && (serverPort.port == null || ports == null || ports.isEmpty() || ports.contains(serverPort.port));
	}

	private ServerPort extractPort(Document document) {
		String messageServer = null, messagePort = null;
		Node dataNode = null;
		// A "server_info" element is preferred and "details" is the fallback; the server name
		// comes from "server", then "machineName".
		dataNode = document.getElementsByTagName("server_info").item(0);
		if (dataNode == null) {
			dataNode = document.getElementsByTagName("details").item(0);
		}
		NamedNodeMap attributes = dataNode.getAttributes();
		Node serverAttr = attributes.getNamedItem("server");
		if (serverAttr == null) {
			serverAttr = attributes.getNamedItem("machineName");
		}
		if(serverAttr!=null){
			messageServer = serverAttr.getNodeValue();
		}
		Node portAttr = dataNode.getAttributes().getNamedItem("port");
		if(portAttr!=null){
			messagePort = portAttr.getNodeValue();
		}
		return new ServerPort(messageServer, messagePort);
	}

	private void record(Document document, ServerPort serverPort) throws IOException, TransformerException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		String started = format.format(new Date(serverPort.startedAt));
		String ended = format.format(new Date(serverPort.endsAt));
		// Start and end are formatted to the minute, so every document of one window for one
		// server and port is appended to the same file; a missing server or port appears as "null"
		// in the name.
		File file = new File(serverPort.dir, serverPort.server + "_" + serverPort.port + "_" + started + "_" + ended + "_.rec");
		if (logger.isDebugEnabled()) {
			logger.debug("Writing a record to " + file.getAbsolutePath());
		}
		try( Writer writer = new BufferedWriter(new FileWriter(file, true))) {
			// A newline goes first only when the file already has content, so each marker starts
			// on its own line.
			if (file.length()>0) writer.write('\n');
			long timestamp = System.currentTimeMillis() - serverPort.startedAt;
			writer.write("#### Recorder marker:"+timestamp+ "\n");
			String xml = ((DOMImplementationLS) document.getImplementation()).createLSSerializer().writeToString(document);
			writer.write(xml);
			if (logger.isTraceEnabled()) {
				logger.trace(xml);
			}
		}
	}

	@Override
	public void update(Observable o, final Object arg) {
		long currentTime = System.currentTimeMillis();
		// Outside the window, documents of any type are dropped without error.
		if (currentTime < recordingEndsAt) {
			if (arg instanceof Document) {
				record((Document) arg);
			} else if (arg instanceof AbstractMessage) {
				record(((AbstractMessage) arg).toXML());
			} else {
				// Thrown on the notifying thread, and only while a recording window is open.
				throw new IllegalStateException("Unexpected message type: " + arg);
			}
		}
	}

	/**
	 * Server and port strings read from a document's attributes; either may be null.
	 */
	static class ServerPort {
		String server;
		String port;
		long startedAt;
		long endsAt;
		File dir;

		ServerPort(String server, String port) {
			this.server = server;
			this.port = port;
		}
	}
}
