/*
 * Builds one composite report for a license server port: the data-inquiry command output, an
 * optional port status output and any number of log excerpts, plus server details such as host,
 * port, protocol, locale and datetime pattern. The Port constructor collects live values, the
 * Document constructor rebuilds them from the XML that fulfillXMLPayload produces, and
 * fulfillJSONPayload renders the same data as a JSON body POSTed to /composite. The two output
 * forms differ: XML always writes the license_output header, while JSON writes LicenseOutput only
 * when there is license output and drops logs whose text is blank. LogData holds one log's vendor,
 * type, time and text.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import project.BROKER_MESSAGE_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.Port;
import project.lmsettings.UnicodeEscape;
import project.logreader.TimeZoneUtils;
import project.network.HostSynonyms;

import tools.Escape;

public class CompositeMessage
    extends AbstractJSONPayloadMessage
    implements Serializable {

  private static final long serialVersionUID = 8212421730636510441L;
  /**
   * Raw data-inquiry output; it also supplies the host synonyms when statusOutput is null.
   */
  final String licenseOutput;
  final String statusOutput;
  final boolean logsConfigured;
  final List<LogData> logData;
  /**
   * Extra log written after logData in both XML and JSON. The Document constructor never restores
   * it separately, because XML writes it as an ordinary debug_log, so after a round trip it sits
   * inside logData.
   */
  final LogData commandLogData;

  //MESSAGE/server_info
  final String host;
  final String port;
  final String protocol;
  final String lmType;
  /**
   * Stored after UnicodeEscape.decode, so both outputs carry the decoded pattern; a blank value
   * means the attribute or JSON field is omitted.
   */
  final String portTimeFormat;
  /**
   * Null makes the XML form fall back to the JVM default locale.
   */
  final Locale portLocale;
  final boolean watchLicense;

  //MESSAGE/license_output/header
  final String dataInquiryLine;
  final int dataInquiryInterval;
  final String dataInquiryFormat;
  /**
   * Time the data inquiry ran, kept apart from the message timestamp held by the superclass; it is
   * null after parsing when execution_local_date is missing.
   */
  Date executionTime;

  public CompositeMessage(
      Port port,
      Command dataInquiry,
      String licenseOutput,
      String statusOutput,
      Date executionTime,
      boolean logsConfigured,
      List<LogData> logData,
      LogData commandLogData) {

    // Demo ports stamp the message with their configured demo execution time; all other ports use
    // the current clock.
    super(
        BROKER_MESSAGE_TYPE.CompositeLogLicenseDataReaderMessage,
        port.isDemo ? port.demoExecutionTime : new Date());

    this.port = port.getPortNumber();
    this.host = port.getServerName();
    this.protocol = port.getReceiverProtocolName();
    this.lmType = port.getLMType();
    this.executionTime = executionTime;
    this.licenseOutput = licenseOutput;
    this.statusOutput = statusOutput;
    this.logsConfigured = logsConfigured;
    this.logData = logData;
    this.commandLogData = commandLogData;

    this.portTimeFormat = UnicodeEscape.decode(port.getDatetimeFormat());
    this.portLocale = port.getLocale();
    this.dataInquiryLine = dataInquiry.getLastExecuted();
    this.dataInquiryInterval = dataInquiry.getTimeInterval();
    this.dataInquiryFormat = dataInquiry.getFormat();
    this.watchLicense = port.getIsWatchLicense();
  }

  /**
   * Used by clone(). Each LogData is cloned into a new list, and a null source list becomes an
   * empty one, so the copy's logData is never null.
   */
  CompositeMessage(final CompositeMessage m) {
    super(m);
    this.port = m.port;
    this.host = m.host;
    this.protocol = m.protocol;
    this.lmType = m.lmType;
    this.portTimeFormat = m.portTimeFormat;
    this.portLocale = m.portLocale;
    this.watchLicense = m.watchLicense;

    this.dataInquiryLine = m.dataInquiryLine;
    this.dataInquiryInterval = m.dataInquiryInterval;
    this.dataInquiryFormat = m.dataInquiryFormat;
    this.executionTime = m.executionTime;

    this.licenseOutput = m.licenseOutput;
    this.statusOutput = m.statusOutput;
    this.logsConfigured = m.logsConfigured;

    logData = new ArrayList<>();
    if (m.logData != null) {
      for (LogData datum : m.logData) {
        logData.add(datum.clone());
      }
    }

    if (m.commandLogData != null) {
      this.commandLogData = m.commandLogData.clone();
    } else {
      commandLogData = null;
    }
  }

  /**
   * Rebuilds the message from XML written by fulfillXMLPayload. The server_info, license_output
   * (with header and data children) and logs elements are required, while port_status is optional.
   * lmType is not read and stays null.
   */
  CompositeMessage(Document document) {
    super(document);

    Node serverInfoTag = getXMLNode(document, "server_info");
    port = getXMLAttributeValue(serverInfoTag, "port");
    host = getXMLAttributeValue(serverInfoTag, "server");
    protocol = getXMLAttributeValue(serverInfoTag, "lm");
    lmType = null; // in composite messages is encapsulated in 'protocol'
    portTimeFormat = getXMLAttributeValue(serverInfoTag, "local_datetime_pattern");
    final String lang = getXMLAttributeValue(serverInfoTag, "java_language");
    final String country = getXMLAttributeValue(serverInfoTag, "java_country");
    // Boolean.parseBoolean turns any value other than a case-insensitive "true" into false.
    watchLicense = getXMLAttributeValue(serverInfoTag, "read_lic_file", Boolean::parseBoolean);

    // A locale is rebuilt only when both parts are non-blank; for example "de" and "DE" give
    // de_DE, while a blank country leaves portLocale null.
    if (StringUtils.isNotBlank(lang) && StringUtils.isNotBlank(country)) {
      portLocale = new Locale(lang, country);
    } else {
      portLocale = null;
    }

    Node licOutputTag = getXMLNode(document, "license_output");

    Node dataInquiryHeaderTag = ((Element) licOutputTag).getElementsByTagName("header").item(0);
    dataInquiryLine = getXMLAttributeValue(dataInquiryHeaderTag, "command_line");
    dataInquiryInterval =
        getXMLAttributeValue(
            dataInquiryHeaderTag,
            "read_interval",
            Integer::parseInt);
    dataInquiryFormat = getXMLAttributeValue(dataInquiryHeaderTag, "output_format");
    // A missing execution_local_date yields null instead of failing.
    executionTime =
        getXMLAttributeNullableValue(
            dataInquiryHeaderTag,
            "execution_local_date",
            super::parseXMLTime);

    Node licOutputDataTag = ((Element) licOutputTag).getElementsByTagName("data").item(0);
    // The text passes through unwrapUrlCdataEncoding before it is stored.
    licenseOutput = licOutputDataTag == null ? null : unwrapUrlCdataEncoding(licOutputDataTag.getTextContent());

    Node portStatusTag = getXMLNode(document, "port_status");
    if (portStatusTag != null) {
      Node portStatusDataTag = ((Element) portStatusTag).getElementsByTagName("data").item(0);
      statusOutput = unwrapUrlCdataEncoding(portStatusDataTag.getTextContent());
    } else {
      statusOutput = null;
    }

    // Each debug_log becomes one LogData in document order, including the one that held
    // commandLogData when the XML was written.
    logData = new ArrayList<>();
    Node logsTag = getXMLNode(document, "logs");
    logsConfigured = getXMLAttributeValue(logsTag, "configured", Boolean::parseBoolean);
    NodeList debugLogTags = ((Element) logsTag).getElementsByTagName("debug_log");
    for (int i = 0; i < debugLogTags.getLength(); i++) {
      Node logTag = debugLogTags.item(i);
      Node logHeaderTag = ((Element) logTag).getElementsByTagName("header").item(0);
      String vendor = getXMLAttributeValue(logHeaderTag, "vendor");
      String logType = getXMLAttributeValue(logHeaderTag, "log_type");
      Node logDataTag = ((Element) logTag).getElementsByTagName("data").item(0);
      Date logTime =
          logDataTag == null ? null : getXMLAttributeNullableValue(
              logDataTag,
              "log_time",
              super::parseXMLTime);
      String data = logDataTag == null ? null : unwrapUrlCdataEncoding(logDataTag.getTextContent());
      logData.add(new LogData(vendor, logType, logTime, data));
    }

    commandLogData = null;
  }

  @Override
  public void fulfillXMLPayload(final Element root, Element message, final Document document) {

    // MESSAGE/server_info
    Element serverInfo = document.createElement("server_info");
    serverInfo.setAttribute("server", host);
    serverInfo.setAttribute("port", port);
    serverInfo.setAttribute("lm", protocol);
    // The default zone ID is mapped to a Windows zone name when TimeZoneUtils knows one; otherwise
    // the Java ID itself is written.
    String tzID = TimeZone.getDefault().getID();
    String winID = TimeZoneUtils.INSTANCE.javaToWindowsID(tzID);
    serverInfo.setAttribute("timezone", winID != null ? winID : tzID);
    if (StringUtils.isNotBlank(portTimeFormat)) {
      serverInfo.setAttribute("local_datetime_pattern", portTimeFormat);
    }
    Locale locale = portLocale;
    if (locale == null) {
      locale = Locale.getDefault();
    }
    serverInfo.setAttribute("java_language", locale.getLanguage());
    serverInfo.setAttribute("java_country", locale.getCountry());
    serverInfo.setAttribute("read_lic_file", String.valueOf(watchLicense));

    // Synonyms are taken from the status output when present, otherwise from the license output,
    // and written comma-joined.
    Collection<String> hostSynonyms = HostSynonyms.getAllHostSynonyms(statusOutput != null ? statusOutput : licenseOutput);
    serverInfo.setAttribute("host_synonyms", StringUtils.join(hostSynonyms.iterator(), ","));
    message.appendChild(serverInfo);

    // MESSAGE/license_output
    Element licenseOutputElt = document.createElement("license_output");
    message.appendChild(licenseOutputElt);

    // The header is written even when licenseOutput is null, so the Document constructor can
    // always read the inquiry settings.
    Element header = document.createElement("header");
    header.setAttribute("command_key", COMMAND_KEY.data_inquiry.toString());
    header.setAttribute("command_line", dataInquiryLine);
    setXmlTime(header, executionTime, "execution_local_date");
    header.setAttribute("output_format", dataInquiryFormat);
    header.setAttribute("read_interval", String.valueOf(dataInquiryInterval));
    licenseOutputElt.appendChild(header);

    if (licenseOutput != null) {
      Element data = document.createElement("data");
      // License output goes through Escape.escapeXmlChars before CDATA wrapping; log text in
      // appendLogToXml is wrapped without this step.
      appendCDATA(Escape.escapeXmlChars(licenseOutput), data);
      licenseOutputElt.appendChild(data);
    }

    // MESSAGE/port_status
    if (statusOutput != null) {
      Element portStatus = document.createElement("port_status");
      message.appendChild(portStatus);

      // The port_status header stays empty; the parser reads only the data child.
      Element psHeader = document.createElement("header");
      portStatus.appendChild(psHeader);

      Element data = document.createElement("data");
      appendCDATA(Escape.escapeXmlChars(statusOutput), data);
      portStatus.appendChild(data);
    }

    // MESSAGE/logs/debug_log
    Element logs = document.createElement("logs");
    logs.setAttribute("configured", String.valueOf(logsConfigured));
    message.appendChild(logs);

    logger.debug("Collect log output from " + logData.size() + " logs");

    for (LogData data : logData) {
      appendLogToXml(document, logs, data);
    }

    // The command log goes last, after the regular logs, as a plain debug_log.
    if (commandLogData != null) {
      appendLogToXml(document, logs, commandLogData);
    }
  }

  @Override
  public CompositeMessage clone() {
    return new CompositeMessage(this);
  }

  @Override
  protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
    return new HttpPost(endpoint + "/composite");
  }

  @Override
  protected void fulfillJSONPayload(ObjectNode root) {

    // As in the XML form, status output takes priority over license output as the text handed to
    // the superclass helper.
    appendServerInfo(
        root,
        lmType,
        protocol,
        host,
        port,
        watchLicense,
        portLocale,
        statusOutput != null ? statusOutput : licenseOutput);

    // Unlike the XML form, the whole LicenseOutput object, including the inquiry settings, is
    // omitted when there is no license output.
    if (licenseOutput != null) {
      ObjectNode licOutputObject = root.putObject("LicenseOutput");
      licOutputObject.put("CommandKey", COMMAND_KEY.data_inquiry.toString());
      licOutputObject.put("CommandLine", dataInquiryLine);
      licOutputObject.put("ExecutionLocalDate", toJSONFormat(executionTime));
      licOutputObject.put("OutputFormat", dataInquiryFormat);
      licOutputObject.put("ReadInterval", dataInquiryInterval);
      licOutputObject.put("Data", licenseOutput);
    }

    if (statusOutput != null) {
      root.put("PortStatusData", statusOutput);
    }

    if (StringUtils.isNotBlank(portTimeFormat)) {
      root.put("LocalDatetimePattern", portTimeFormat);
    }

    ObjectNode logData = root.putObject("LogData");
    ArrayNode logs = logData.putArray("LogsParts");
    // Entries with null, empty or whitespace-only text are skipped, so LogsParts can hold fewer
    // entries than logData.
    for (final LogData data : this.logData) {
      if (!StringUtils.isBlank(data.logData)) {
        appendLogToJson(logs, data);
      }
    }
    if (commandLogData != null && !StringUtils.isBlank(commandLogData.logData)) {
      appendLogToJson(logs, commandLogData);
    }
  }

  /**
   * Writes one LogsParts entry. The log type is upper-cased and replaced by OTHER unless it is
   * DEBUG, AUDIT or OTHER; for example "audit" becomes AUDIT and "trace" becomes OTHER. A null
   * type omits LogType. DataParts always holds a single part with the time and text.
   */
  private void appendLogToJson(ArrayNode logs, LogData logData) {
    ObjectNode logEntry = logs.addObject();
    if (logData.logType != null) {
      String logType = logData.logType.toUpperCase();
      if (!knownServerType(logType)) {
        logType = "OTHER";
      }
      logEntry.put("LogType", logType.toUpperCase());
    }
    logEntry.put("Vendor", logData.vendor);
    ArrayNode dataParts = logEntry.putArray("DataParts");
    ObjectNode logDataNode = dataParts.addObject();
    logDataNode.put("ServerDateLocal", toJSONFormat(logData.date));
    logDataNode.put("Data", logData.logData);
  }

  /**
   * Expects an upper-cased value, since the comparison is case-sensitive.
   */
  private boolean knownServerType(String logType) {
    return logType.equals("DEBUG") || logType.equals("AUDIT") || logType.equals("OTHER");
  }

  /**
   * Writes one debug_log under logs. The type is only upper-cased, not mapped to a known value as
   * in JSON. The data child with its log_time is added only when the text is non-null, so a log
   * without text keeps just its header.
   */
  public void appendLogToXml(final Document document, Element logs, LogData logData) {
    Element debugLog = document.createElement("debug_log");
    logs.appendChild(debugLog);

    Element dlHeader = document.createElement("header");
    if (logData.logType != null) {
      dlHeader.setAttribute("log_type", logData.logType.toUpperCase());
    }
    dlHeader.setAttribute("vendor", logData.vendor);
    debugLog.appendChild(dlHeader);

    if (logData.logData != null) {
      Element dlData = document.createElement("data");
      setXmlTime(dlData, logData.date, "log_time");
      appendCDATA(logData.logData, dlData);
      debugLog.appendChild(dlData);
    }
  }

  @Override
  public String toString() {
    // Only port, outputs, log state and execution time are listed; host, protocol and inquiry
    // settings are left out.
    return "CompositeMessage{"
        + "port="
        + port
        + ", licenseOutput='"
        + licenseOutput
        + '\''
        + ", statusOutput='"
        + statusOutput
        + '\''
        + ", logsConfigured="
        + logsConfigured
        + ", logData="
        + logData
        + ", commandLogData="
        + commandLogData
        + ", executionTime="
        + executionTime
        + '}';
  }

  /**
   * Holder for the data of a single logfile.
   */
  public static class LogData implements Cloneable, Serializable {

    public final String vendor;
    public final String logType;
    /**
     * Written as log_time in XML and ServerDateLocal in JSON; it is null after parsing when
     * log_time is missing.
     */
    public final Date date;
    public final String logData;

    public LogData(final String vendor, final String logType, final Date date, final String logData) {
      this.vendor = vendor;
      this.logType = logType;
      this.date = date;
      this.logData = logData;
    }

    @Override
    protected LogData clone() {
      // Builds a new holder with the same field references, so the Date object is shared with the
      // original.
      return new LogData(vendor, logType, date, logData);
    }

    @Override
    public String toString() {
      return "LogData{"
          + "vendor='"
          + vendor
          + '\''
          + ", logType='"
          + logType
          + '\''
          + ", date="
          + date
          + ", logData='"
          + logData
          + '\''
          + '}';
    }
  }
}
