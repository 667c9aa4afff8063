/*
 * Serves the broker's local web UI as a REST API under /api for reading and editing the broker
 * configuration: receivers, license-manager ports, host, proxy, log level and TCP monitoring.
 * Every edit goes through reconfigure, which applies a change to the ConfigFile singleton, writes
 * it to disk, and then asks MainProgram to reload so the running broker picks up the new settings.
 * Client secrets imported from an auth file are kept in the HTTP session and replace masked
 * secrets on later add, update and connectivity calls. Port detection runs on a single background
 * worker and streams its progress to the browser as server-sent events.
 */
package com.solderia.broker.webui;

import com.solderia.broker.updater.PreUpdater;
import com.solderia.broker.webui.dto.AddResult;
import com.solderia.broker.webui.dto.ConfigDTO;
import com.solderia.broker.webui.dto.DateFormatCheckRequest;
import com.solderia.broker.webui.dto.LicenseServerDTO;
import com.solderia.broker.webui.dto.LogFileDTO;
import com.solderia.broker.webui.dto.PortDTO;
import com.solderia.broker.webui.dto.ProgressMessage;
import com.solderia.broker.webui.dto.ReceiverDTO;
import com.solderia.broker.webui.security.TokenContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Spliterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.Lifecycle;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyEmitter;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import project.MainProgram;
import project.MessageBuffer;
import project.commands.BroadcastUILocation;
import project.commands.CheckConnectionResult;
import project.commands.DumpThreads;
import project.configXml.AuthConfig;
import project.configXml.BrokerXmlParser;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.ConfigFile;
import project.configXml.ConfigFileChangedException;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.SaasSettings;
import project.configXml.detectSettings.IDetectProgress;
import project.configXml.detectSettings.LinuxUtils;
import project.lmsettings.DateFormatCheck;
import project.lmsettings.IConfigurableDateLookup;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.Registry;
import project.transport.OpenLmTransport;

import tools.LogTools;
import tools.ProxySettings;
import tools.SystemTools;
import tools.messaging.BrokerMessageChannel;

@RestController
@RequestMapping("/api")
public class BrokerConfigurationController {

    private static final Logger logger = LoggerFactory.getLogger(BrokerConfigurationController.class);

    @Value("${server.port}")
    int httpPort;

    @Value("${broker.version}")
    String brokerVersion;

    /**
     * Maps each known web UI's HTTP port to its broker version. It is written by the message
     * listener registered in init and read by request threads, which is why it is a concurrent
     * map.
     */
    final Map<Integer, String> uiInstances = new ConcurrentHashMap<>();

    @Autowired
    Lifecycle webServerStartStop;

    @Autowired
    TokenContainer tokenContainer;

    /**
     * One worker and a queue of one: one detection can run while one more waits. A third
     * concurrent request is refused by the default abort policy with RejectedExecutionException,
     * which detectPorts turns into "Detection is in progress".
     */
    private final ThreadPoolExecutor detectionPool = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1));

    /**
     * Session attribute that holds the real client secret from an uploaded auth file while the UI
     * only ever sees the masked value.
     */
    private static final String IMPORTED_AUTH_FILE_SECRET_KEY = "importedAuthFileSecret";

    @PostConstruct
    public void init() {
        // Records every UI location broadcast on the broker channel, so instances() lists the
        // other running UIs as well as this one.
        channel().addMessageListener(BroadcastUILocation.class, message ->  uiInstances.put(message.httpPort, message.version));
        // This instance is added directly, so the map is never empty even if no broadcast arrives.
        uiInstances.put(httpPort, brokerVersion);
    }

    @PreDestroy
    public void destruct() {
        // Stops the detection worker when the bean is destroyed; a detection already running is
        // allowed to finish.
        detectionPool.shutdown();
    }

    private BrokerMessageChannel channel() {
        return BrokerMessageChannel.getInstance();
    }

    private LicenseServer licenseServer() {
        return ConfigFile.Instance().getDefaultServer();
    }

    @GetMapping("/instances")
    public Map<Integer, String> instances() {
        return uiInstances;
    }

    @GetMapping("/config")
    public ConfigDTO config() {
        return new ConfigDTO(ConfigFile.Instance(), brokerVersion, SystemTools.isLinux());
    }

    @GetMapping("/receivers")
    public Iterable<ReceiverDTO> receivers() {
        return ReceiverDTO.map(ConfigFile.Instance().getReceivers());
    }

    @GetMapping("/receiver/{index}")
    public ReceiverDTO receiver(@PathVariable int index) {
        return new ReceiverDTO(getReceiver(index));
    }

    @GetMapping("/new-receiver")
    public ReceiverDTO newReceiver(@RequestParam boolean cloud) {
        return new ReceiverDTO(Receiver.createReceiver(cloud));
    }

    @GetMapping("/new-logfile")
    public LogFileDTO newLogFile(@RequestParam String portType) {
        // Builds a placeholder port of the requested type with port number "-1", only to learn the
        // type's charset rules; it is never added to the configuration.
        Port fake = new Port(ConfigFile.Instance().getDefaultServer(),
                portType, null, null, null, "-1");

        LogFile logFile = new LogFile(null, fake);
        // Charset choice: Sparx gets UTF-16 and Presto gets UTF-16LE. The Presto check runs
        // second, so it wins if both apply. Any other type keeps what LogFile set, or falls back
        // to the JVM default charset when that is null.
        if (fake.isSparx()) {
            logFile.setCharset(StandardCharsets.UTF_16.name());
        }
        if (fake.isPresto()) {
            logFile.setCharset(StandardCharsets.UTF_16LE.name());
        }
        if (logFile.getCharset() == null) {
            logFile.setCharset(Charset.defaultCharset().name());
        }

        return new LogFileDTO(logFile);
    }

    @DeleteMapping("/delete-receiver")
    public void deleteReceiver(@RequestParam int index) {
        // Looks up the receiver inside the update, so the index is checked against the
        // configuration being written, not an earlier snapshot.
        reconfigure(c -> {
            Receiver r = getReceiver(c, index);
            c.remove(r);
        });
    }

    @PostMapping("/update-tcp-connections")
    public void enableTCPMonitoring(@RequestBody boolean tcpMonitoringEnabled) {
        reconfigure(c -> c.setTCPMonitoringEnabled(tcpMonitoringEnabled));
    }

    @PostMapping("/save-proxy-settings")
    public ResponseEntity<String> saveProxySettings(@RequestBody ProxySettingsDTO dto) {
        try {
            ProxySettings settings = new ProxySettings();
            settings.load();
            settings.setHost(dto.getHost());
            settings.setPort(dto.getPort());
            settings.setUser(dto.getUser());
            String pwd = dto.getPassword();
            // The stored password is replaced unless the incoming value is a non-empty masked
            // value. That way the mask sent back by getProxySettings leaves the real password
            // unchanged, while an empty string clears it.
            if (!SecretUtils.isMasked(pwd) || StringUtils.isEmpty(pwd)) {
                settings.setPassword(pwd);
            }
            settings.save();
            return ResponseEntity.ok("Proxy settings saved successfully");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error saving proxy settings: " + e.getMessage());
        }
    }

    @GetMapping("/get-proxy-settings")
    public ResponseEntity<ProxySettingsDTO> getProxySettings() {
        try {
            ProxySettings settings = new ProxySettings();
            settings.load();
            ProxySettingsDTO dto = new ProxySettingsDTO();
            dto.setHost(settings.getHost());
            dto.setPort(settings.getPort());
            dto.setUser(settings.getUser());

            String pwd = settings.getPassword();
            // The real password is never returned; a non-empty one is masked, and an empty or null
            // one becomes "".
            if (StringUtils.isNotEmpty(pwd)) {
                pwd = SecretUtils.mask(pwd);
                dto.setPassword(pwd);
            } else {
                dto.setPassword("");
            }
            return ResponseEntity.ok(dto);
        } catch (IOException e) {
            logger.error("Failed to load proxy settings", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @PostMapping("/update-receiver")
    public void updateReceiver(
            @RequestParam int index,
            @RequestBody ReceiverDTO receiver,
            HttpSession session
    ) {
        // A masked secret means the user did not retype it. If an auth file was imported in this
        // session, its real secret replaces the mask; otherwise the masked value is passed on
        // unchanged.
        if (SecretUtils.isMasked(receiver.getClientSecret())){
            String importedClientSecret = getImportedClientSecret(session);
            if (importedClientSecret != null) {
                receiver.setClientSecret(importedClientSecret);
            }
        }
        reconfigure(c -> {
            List<Receiver> receivers = c.getReceivers();
            Receiver r = getReceiver(c, index);
            // The DTO is applied first and the duplicate check runs afterwards, so the receiver is
            // compared in its edited form. Index itself is skipped because it is the receiver
            // being edited.
            receiver.applyTo(r);
            for (int i = 0; i < receivers.size(); i++) {
                if (i != index) {
                    // A duplicate throws from inside the update, so control leaves reconfigure
                    // before MainProgram is asked to reload.
                    throwIfEqual(r, receivers.get(i));
                }
            }
        });
        // Reached only if reconfigure did not throw; after a rejected update the imported secret
        // stays in the session for a retry.
        clearImportedClientSecret(session);
    }

    @PostMapping("/shut-webui-down")
    public void shutWebUIDown() {
        // The UI-off flag is written straight through updateInFile, not through reconfigure. The
        // web server is stopped only if the file was updated, so a failed write leaves the UI
        // reachable.
        boolean updated = ConfigFile.Instance().updateInFile(c -> {
            c.setUIOff();
            return c;
        });
        if (updated) {
            webServerStartStop.stop();
        }
    }

    @PutMapping("/add-receiver")
    public AddResult addReceiver(@RequestBody ReceiverDTO receiver, HttpSession session) {
        if (SecretUtils.isMasked(receiver.getClientSecret())){
            String importedClientSecret = getImportedClientSecret(session);
            if (importedClientSecret != null) {
                receiver.setClientSecret(importedClientSecret);
            }
        }
        // Carries the new receiver's index out of the lambda. With three receivers before the add,
        // the count becomes 4 and the index returned is 3.
        AtomicInteger container = new AtomicInteger(-1);
        // reconfigure either returns true or throws, so a normal return always reports the stored
        // index.
        boolean success = reconfigure(c -> {
            Receiver newReceiver = receiver.toDomain();
            for (Receiver r : c.getReceivers()) {
                throwIfEqual(newReceiver, r);
            }
            c.add(newReceiver);
            container.set(c.getReceiverCount() - 1);
        });
        if (success){
            clearImportedClientSecret(session);
        }
        return new AddResult(success ? container.get() : -1);
    }

    /**
     * Equality is decided by Receiver.equals. The error names host, port and client ID, for
     * example "Receiver already configured: host:8080 (abc)", with an empty client ID shown as
     * "()".
     */
    void throwIfEqual(Receiver newReceiver, Receiver rToCompare) {
        if (rToCompare.equals(newReceiver)) {
            String clientID = newReceiver.getSaas().getLogin();
            throw new RequestValidationException(String.format("Receiver already configured: %s:%s (%s)",
                    newReceiver.getHost(), newReceiver.getPort(), clientID == null ? "" : clientID));
        }
    }

    @GetMapping("/ports")
    public LicenseServerDTO ports() {
        return new LicenseServerDTO(licenseServer());
    }

    @GetMapping("/port/{index}")
    public PortDTO port(@PathVariable int index) {
        return new PortDTO(getPort(index));
    }

    @GetMapping("/new-port")
    public PortDTO newPort(@RequestParam String type, @RequestParam(name = "port") String portNumber) {
        // Loads the defaults for this license-manager type so the new port starts with the type's
        // service name and commands.
        LicenseManagerSettings lmSettings = Registry.loadSettings(type);
        Port port = new Port(licenseServer(), type, null, lmSettings.getServiceName(), null, portNumber);
        // A failure to create the temporary default log is only logged, so the port is still
        // returned to the UI without it.
        if (port.requiresTemporaryLog()) {
            try {
                port.createDefaultLog();
            } catch (Exception e) {
                logger.error("Failed to create default log for port: " + port.getPortNumber(), e);
            }
        }
        port.reloadAllCommands();
        return new PortDTO(port);
    }

    @DeleteMapping("/delete-port")
    public void deletePort(@RequestParam int index) {
        reconfigure(c -> {
            LicenseServer licenseServer = c.getDefaultServer();
            Port port = getPort(c, index);
            // The port is resolved by index inside the update; an out-of-range index throws before
            // anything is deleted.
            licenseServer.deletePort(port);
        });
    }

    @PostMapping("/update-port")
    public void updatePort(@RequestParam int index, @RequestBody PortDTO update) {
        reconfigure(c -> {
            ArrayList<Port> ports = c.getDefaultServer().getPorts();
            // Port numbers must stay unique among the other ports. Updating index 1 to "27000" is
            // rejected if index 0 already uses "27000". StringUtils.equals treats two nulls as
            // equal.
            for (int i = 0; i < ports.size(); i++) {
                if (i != index) {
                    Port port = ports.get(i);
                    if (StringUtils.equals(port.getPortNumber(), update.getPortNumber())) {
                        throw new RequestValidationException("Port number already configured: " + update.getPortNumber());
                    }
                }
            }
            Port port2Update = getPort(c, index);
            // Every log path is validated before anything is applied; the first error found is
            // thrown as a validation error and the port stays unchanged.
            for (String filePath : update.getLogFilePaths()) {
                port2Update.validateLogFile(filePath)
                        .ifPresent(err -> {
                            throw new RequestValidationException(err);
                        });
            }
            update.applyTo(port2Update);
        });
    }

    @PostMapping("/update-broker")
    public void updateBroker() throws IOException {
        PreUpdater.run();
    }

    @PutMapping("/add-port")
    public AddResult addPort(@RequestBody PortDTO port) {
        AtomicInteger container = new AtomicInteger(-1);
        boolean success = reconfigure(c -> {
            LicenseServer defaultServer = c.getDefaultServer();
            Port newPort = port.toDomain(defaultServer);
            // Same uniqueness rule as updatePort, but compared against all ports, because the new
            // port has no index yet.
            boolean duplicatePort = defaultServer.getPorts().stream()
                    .anyMatch(p -> p.getPortAsNumber() == newPort.getPortAsNumber());
            if (duplicatePort) {
                throw new RequestValidationException("Port number already configured: " + newPort.getPortAsNumber());
            }
            // addPort gives back the position the port was stored at, and that position is
            // returned to the UI as the new port's index.
            int index = defaultServer.addPort(newPort);
            container.set(index);
        });
        return new AddResult(success ? container.get() : -1);
    }

    @PostMapping("/check-connectivity")
    public CheckConnectionResult.Result checkConnectivity(
            @RequestParam String url,
            @RequestParam(required = false) String clientId,
            @RequestParam(required = false) String clientSecret,
            @RequestParam(required = false) Integer index,
            HttpSession session
    ) {
        try {
            // The secret used for the test is chosen in this order: a secret typed in the request;
            // if masked, the secret imported into the session; otherwise the one stored on the
            // receiver at index. That last case needs index.
            Receiver receiverToTest = new Receiver(url);
            if (StringUtils.isNotBlank(clientId)){
                receiverToTest.getSaas().setLogin(clientId);
                if (SecretUtils.isMasked(clientSecret)) {
                    String importedClientSecret = getImportedClientSecret(session);
                    if (importedClientSecret != null) {
                        receiverToTest.getSaas().encryptPasswordAndSet(importedClientSecret);
                    }else {
                        if (index == null) {
                            throw new RequestValidationException("Index is required to check connection with Identity");
                        }
                        // The stored secret is copied from the saved receiver, so the clear text
                        // never has to pass through the UI.
                        ConfigFile.Instance().getReceivers().get(index).getSaas().copyPasswordTo(receiverToTest.getSaas());
                    }
                }else {
                    receiverToTest.getSaas().encryptPasswordAndSet(clientSecret);
                }
            }
            OpenLmTransport transport = OpenLmTransport.createTransport(receiverToTest);

            boolean serverAccessible = transport.isServerAccessible();

            return serverAccessible ? CheckConnectionResult.Result.SUCCESS : CheckConnectionResult.Result.FAIL;
        }catch (Exception e){
            // The transport reports rejected credentials with the message "invalid_client". It is
            // mapped to a hint about which field is blank, or to a general message when both were
            // given.
            if ("invalid_client".equals(e.getMessage())){
                if (StringUtils.isBlank(clientId)) {
                    throw new RuntimeException("Client ID is required");
                }else if(StringUtils.isBlank(clientSecret)) {
                    throw new RuntimeException("Client Secret is required");
                }else {
                    throw new RuntimeException("Please review Client ID and Secret. They are not suitable to the Server security.");
                }
            }
            // Every other failure, including validation errors thrown inside the try, ends up
            // wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @PostMapping({"/port-check-date-format/{index}"})
    public DateFormatCheck checkDateFormat(
            @PathVariable int index,
            @RequestBody(required = false) DateFormatCheckRequest dateFormatCheckRequest
    ) {
        Port port = getPort(index);
        // Only ports whose date format is configurable can be checked. A sample date is extracted
        // from the port's own data.
        if (port.isDateFormatConfigurable()) {
            IConfigurableDateLookup lookup = port.createDateLookup();
            String sample = lookup.extractConfigurableDate(port);
            // The request body is optional. The port's saved format and locale are passed to
            // formatOr and localeOr as the alternatives used by the evaluation.
            DateFormatCheckRequest form = dateFormatCheckRequest != null ? dateFormatCheckRequest : new DateFormatCheckRequest();
            return DateFormatCheck.evaluate(sample, form.formatOr(port.getDatetimeFormat()), form.localeOr(port.getLocale()));
        } else {
            throw new RequestValidationException("The port is not Zoo nor DSLS");
        }
    }

    @PostMapping("/clear-buffer")
    public void clearBuffer(@RequestParam String entryId) {
        // Despite its name, the parameter is parsed as a receiver index. The buffer is cleared by
        // that receiver's own entry ID. Text that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        Receiver receiver = getReceiver(Integer.valueOf(entryId));
        try {
            MessageBuffer.clearBuffer(receiver.getEntryId());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @PostMapping(value = "/parse-auth-file")
    public AuthConfig parseAuthFile(@RequestParam("file") MultipartFile file, HttpSession session) throws IOException {
        // The uploaded file is read as UTF-8; the reader is closed when parsing ends, even on
        // failure.
        try (Reader reader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)) {
            AuthConfig authConfig = AuthConfig.parse(reader);
            if (authConfig.getClientSecret() != null) {
                // The real secret stays server-side in the session, and the response carries eight
                // asterisks. Later calls recognise the mask and swap the session value back in.
                session.setAttribute(IMPORTED_AUTH_FILE_SECRET_KEY, authConfig.getClientSecret());
                authConfig.setClientSecret("********");
            }
            return authConfig;
        }
    }

    @PostMapping("/import-saas-settings")
    public SaasSettings importSaasSettings(File file) {
        // Parses a broker XML configuration and takes the SaaS settings of its first receiver
        // only. A file with no receivers is an error, and every failure is wrapped in
        // RuntimeException.
        try (Reader reader = new BufferedReader(new FileReader(file))) {
            ConfigFile config = BrokerXmlParser.fromXML(reader);
            Iterator<Receiver> iterator = config.getReceivers().iterator();
            if (iterator.hasNext()) {
                Receiver receiver = iterator.next();
                return receiver.getSaas();
            }else {
                throw new RuntimeException("No SoldeRia Cloud configuration found in the file");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @GetMapping("/port-types")
    public Iterable<String> getLicenseManagerTypes() {
        return Registry.lmTypes();
    }

    @GetMapping("/charsets")
    public Iterable<String> getLogFileTypes() {
        return Charset.availableCharsets().keySet();
    }

    @GetMapping("/port-type-settings")
    public LicenseManagerSettings getLicenseManagerTypes(@RequestParam String type) {
        return Registry.loadSettings(type);
    }

    @GetMapping("/languages")
    public List<Locale> getLanguages() {
        Locale[] locales = Locale.getAvailableLocales();
        // Sorted by display name in the JVM's default locale, so the UI list is alphabetical for
        // the server's language.
        Arrays.sort(locales, Comparator.comparing(Locale::getDisplayName));
        return Arrays.asList(locales);
    }

    @GetMapping("/date-formats")
    public List<String> getDateFormats() {
        // Fixed list of date patterns offered as suggestions in the UI; checkDateFormat accepts
        // formats outside this list as well.
        String[] formats = {
                "MMM d HH:mm",
                "yyyy/MM/dd HH:mm:ss",
                "MMM d yyyy HH:mm:ss",
                "MMM dd yyyy HH:mm:ss",
                "MMM d, yyyy HH:mm:ss tt",
                "MMM dd, yyyy HH:mm:ss tt",
                "MMM d, yyyy H:mm:ss tt",
                "MMM dd, yyyy H:mm:ss tt",
                "MMM dd, yyyy h:mm:ss tt",
                "MMM dd, yyyy hh:mm:ss tt",
                "MMM d, yyyy h:mm:ss tt",
                "dd.MM.yyyy HH:mm:ss",
                "dd.MM.yyyy HH:mm:ss tt",
                "dd.MM.yyyy h:mm:ss tt",
                "dd.MM.yyyy hh:mm:ss tt",
                "dd MMM, yyyy HH:mm:ss tt",
                "d MMM, yyyy H:mm:ss tt",
                "dd MMM, yyyy H:mm:ss tt",
                "dd MMM, yyyy h:mm:ss tt",
                "dd MMM, yyyy hh:mm:ss tt",
                "d MMM, yyyy h:mm:ss tt",
                "d.MM.yyyy hh:mm:ss",
                "dd.M.yyyy h:mm:ss tt",
                "dd.MM.yyyy hh:mm:ss tt",
                "d-MMM-yyyy h:mm:ss tt",
                "dd-MMM-yyyy HH:mm:ss",
                "dd-MMM-yyyy H:mm:ss",
                "dd MMM yyyy H:mm:ss",
                "d MMM yyyy H:mm:ss",
                "yyyy.MM.dd. H:mm:ss",
                "yyyy.M.d tt H:mm:ss",
                "d.M.yy H:mm:ss",
                "d/MM/yy H:mm:ss",
                "dd/MM/yy HH:mm:ss",
                "dd/MM/yyyy HH:mm:ss",
                "M/dd/yy h:mm:ss tt",
                "M/d/yy h:mm:ss tt",
                "dd/MM/yy hh:mm:ss tt",
                "M/d/yyyy h:mm:ss tt",
                "M/d/yy, h:mm:ss tt",
                "M/dd/yy, h:mm:ss tt"
        };
        return Arrays.asList(formats);
    }

    @PostMapping("/port/{index}/{command}/reset")
    public String restoreDefault(@PathVariable int index, @PathVariable String command) {
        Port port = getPort(index);
        COMMAND_KEY key = null;
        try {
            // An unknown command name is reported as "No such command" instead of the enum's
            // IllegalArgumentException.
            key = COMMAND_KEY.valueOf(command);
        }catch (IllegalArgumentException e){
            throw new RuntimeException("No such command " + command);
        }
        // The command is first restored to its default and then read back. A port type without
        // this command gives null, which is reported as an error.
        port.reloadCommand(key);
        Command cmd = port.getCommandByKey(key);
        if (cmd == null) {
            throw new RuntimeException(String.format("There's no %s command in port %s:%s",
                    command, port.getLMType(), port.getPortAsNumber()));
        }
        return cmd.getCommandLine();
    }

    @PostMapping(value = "/list-files")
    public List<String> listFiles(@RequestParam String path ) {
        Stream<Path> stream = null;
        try {
            // On Windows, "/" stands for the machine level, so the drive roots are listed instead
            // of a directory.
            if (path.equals("/") && SystemTools.isWindows()) {
                Spliterator<Path> spliterator = FileSystems.getDefault().getRootDirectories().spliterator();
                stream = StreamSupport.stream(spliterator, false);
            } else {
                String canonical = FileUtils.normalizeFilePath(path);
                stream = Files.list(Paths.get( canonical));
            }
            // Each entry is reduced to a name; directories get a trailing slash so the UI can tell
            // them apart.
            return stream.map(this::toFileName).collect(Collectors.toList());
        } catch (AccessDeniedException ade) {
            throw new RequestValidationException("Access denied to " + ade.getMessage());
        } catch (IOException e) {
            throw new RequestValidationException(e.getMessage());
        } finally {
            // Files.list keeps a directory handle open until the stream is closed, so it is closed
            // here on every path.
            if (stream != null) {
                stream.close();
            }
        }
    }

    private String toFileName(Path path) {
        boolean dir = Files.isDirectory(path);
        // A root such as a drive has no file name, so its URI path is used instead; C:\ becomes
        // "/C:/".
        if (path.getFileName() != null) {
            String filename = path.getFileName().toString();
            if (dir) {
                filename = filename + "/";
            }
            return filename;
        } else {
            return path.toUri().getPath();
        }
    }

    @GetMapping("/get-host")
    public String getHost() {
        LicenseServer licenseServer = ConfigFile.Instance().getDefaultServer();
        return licenseServer.getHost();
    }

    @PostMapping("/update-host")
    public void updateHost(@RequestBody String newHost) {
        // The whole request body is taken as the new host name.
        reconfigure(c -> c.getDefaultServer().setHost(newHost));
    }

    @PostMapping("/set-log-level")
    public void setLogLevel(@RequestParam String logLevel) {
        // The level is validated before anything is written. The live logger changes only after
        // the configuration save succeeds, so file and runtime stay in step.
        if (LogTools.isValidLevel(logLevel)) {
            boolean success = reconfigure(c -> c.getAdvanceSetting().ServiceLogLevel = logLevel);
            if (success) {
                LogTools.setLogLevel(logLevel);
            }
        } else {
            throw new RequestValidationException("Invalid log level");
        }
    }

    @PostMapping(value = "/port/{index}/{command}/execute", consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    public String executeCommand(@PathVariable int index, @PathVariable String command, @RequestBody(required = false) String commandLine) {
        Port port = getPort(index);
        // An unknown command name makes COMMAND_KEY.valueOf throw IllegalArgumentException. The
        // test runs a new Command built from the port's configured one, and the optional body is
        // passed in as the command line to try.
        Command c = port.getCommandByKey(COMMAND_KEY.valueOf(command));
        Command executable = new Command(c);

        return Command.testExecution(executable, port, commandLine);
    }

    @GetMapping(value = "/new-token", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> newToken(HttpServletRequest request) {
        try {
            // Tokens are issued only to loopback callers. The remote host, given as a name or an
            // address, is resolved, and any other origin gets 403.
            boolean localhost = InetAddress.getByName(request.getRemoteHost()).isLoopbackAddress();
            if (localhost) {
                String token = tokenContainer.createToken();
                logger.debug("Access token generated");
                // Newlines around the token make it stand on its own line when fetched from a
                // terminal.
                return ResponseEntity.ok("\n" + token + "\n");
            } else {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .build();
            }
        } catch (UnknownHostException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GetMapping(value = "/broker-logs", produces = "application/zip")
    public void getLogs(HttpServletResponse response) throws IOException {
        response.setContentType("application/zip");
        response.setStatus(HttpServletResponse.SC_OK);
        response.addHeader("Content-Disposition",
                "attachment; filename=\"broker-logs.zip\"");

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream())) {
            // Zips every entry of the logs folder under the broker.path system property, flat, by
            // file name only. If that folder is missing or cannot be read, listFiles returns null
            // and an empty zip is sent.
            String brokerHome = System.getProperty("broker.path");
            File logs = new File(brokerHome, "logs");

            File[] files = logs.listFiles();
            if (files != null) {
                for (File file : files) {
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    // Each entry has to be opened before its bytes are copied and closed before
                    // the next entry is started.
                    zipOutputStream.putNextEntry(zipEntry);

                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        IOUtils.copy(fileInputStream, zipOutputStream);
                    }

                    zipOutputStream.closeEntry();
                }
            }
            zipOutputStream.finish();
            zipOutputStream.flush();
        }
    }

    @GetMapping(value = "/dump-threads", produces = MediaType.TEXT_PLAIN_VALUE)
    @ResponseBody
    public String getThreadDump(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.setStatus(HttpServletResponse.SC_OK);
        // The current time in milliseconds makes each downloaded dump file name distinct.
        response.addHeader("Content-Disposition", "attachment; filename=\"broker-threads-" + System.currentTimeMillis() + ".txt\"");

        try {
            return DumpThreads.createThreadDump();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The status is already set to 200, so a failure is delivered as the downloaded text
            // instead of an HTTP error.
            return e.getMessage();
        }
    }

    @GetMapping(value = "/detect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @CrossOrigin(exposedHeaders = "Access-Control-Allow-Origin")
    @ResponseBody
    public ResponseBodyEmitter detectPorts(@RequestHeader(required = false) String password) {
        try {
            // 5 × 60 × 1000 = 300000 ms. After that the emitter times out, even if the detection
            // worker is still running.
            SseEmitter emitter = new SseEmitter(5 * 60 * 1000L); // 5 minutes timeout

            // detect runs on the single pool thread, so the emitter is returned at once and events
            // arrive as detection proceeds.
            detectionPool.execute(() -> detect(emitter, password));

            return emitter;
        }catch (RejectedExecutionException e){
           throw new RequestValidationException("Detection is in progress");
        }
    }

    private void detect(SseEmitter emitter, String password){
        try {
            // A sudo password is only applied on non-Windows systems. It is cleared in the finally
            // block whatever the outcome.
            if (StringUtils.isNotBlank(password) && !SystemTools.isWindows()) {
                LinuxUtils.setSudoPassword(password);
            }
            // Detection reports found ports as "detected" events and free-text progress as
            // "inprogress" events through the emitter.
            List<Port> detected = ConfigFile.Detect(new IDetectProgress() {

                public void reportDetected(List<Port> ports) {
                    sendProgress(new ProgressMessage(ports.size(), asPortMap(ports), "detected"), emitter);
                }

                @Override
                public void accept(String s) {
                    sendProgress(new ProgressMessage(s, "inprogress"), emitter);
                }
            });

            boolean success = false;
            // The save is tried up to three times: the first try, then retries while attempts
            // counts 2 to 1 and 1 to 0. The condition fails once attempts reaches 0. Only
            // ConfigurationSaveException is retried; any other exception goes to the outer catch.
            int attempts = 2;
            do {
                try {
                    reconfigure(u -> {
                        LicenseServer defaultServer = u.getDefaultServer();
                        // Detected ports are merged into the saved ports, not put in their place.
                        detected.forEach(defaultServer::mergeDetectedPort);
                    });
                    success = true;
                } catch (ConfigurationSaveException e) {
                    logger.error("Detected ports were not saved: " + e.getMessage());
                }
            } while (!success && attempts-- > 0);

            // The "completed" event is sent even when every save attempt failed; in that case the
            // ports were only logged as unsaved.
            Map<Integer, String> portMap = asPortMap(detected);
            sendProgress(new ProgressMessage(detected.size(), portMap, "completed"), emitter);

        }catch (Exception e){
            // A detection failure is still reported as "completed", carrying the exception
            // message, so the UI always gets a final event.
            sendProgress(new ProgressMessage(e.getMessage(), "completed"), emitter);
        }finally {
            LinuxUtils.cleanPassword();
            // Completes the stream in every case, so the browser's event source ends.
            emitter.complete();
        }
    }

    private Map<Integer, String> asPortMap(List<Port> detected) {
        // Keyed by port number with the type as value; Collectors.toMap throws
        // IllegalStateException if two detected ports share a number.
        return detected.stream().collect(Collectors.toMap(Port::getPortAsNumber, Port::getType));
    }


    private void sendProgress(Object obj, ResponseBodyEmitter emitter) {
        try {
            // A send failure, such as a client that disconnected or an emitter that timed out, is
            // only logged, so detection carries on.
            emitter.send(obj, MediaType.APPLICATION_JSON);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private String getImportedClientSecret(HttpSession session) {
        // Returns null when no auth file was imported in this session.
        return (String) session.getAttribute(IMPORTED_AUTH_FILE_SECRET_KEY);
    }

    private void clearImportedClientSecret(HttpSession session) {
        session.removeAttribute(IMPORTED_AUTH_FILE_SECRET_KEY);
    }

    /**
     * Runs the change on the live ConfigFile inside updateInFileOrThrow and writes it. Only after
     * a successful write does it trigger a broker reload and return true; every failure throws
     * instead of returning false.
     */
    private boolean reconfigure(Consumer<ConfigFile> update) {
        try {
            ConfigFile.Instance().updateInFileOrThrow(c -> {
                update.accept(c);
                return c;
            });
        } catch (ConfigFileChangedException e) {
            logger.error("Can't save the Broker configuration file: " + e.getMessage(), e);
            MainProgram.getInstance().reconfigure();
            throw new ConfigurationChangedExternallyException(e);
        } catch (IOException e) {
            logger.error("Can't save the Broker configuration file: " + e.getMessage(), e);
            MainProgram.getInstance().reconfigure();
            throw ConfigurationSaveException.notWritten(e);
        } catch (RequestValidationException e) {
            throw e;
        } catch (RuntimeException e) {
            logger.error("Unexpected error while saving the Broker configuration file", e);
            throw ConfigurationSaveException.unexpected(e);
        }
        MainProgram.getInstance().reconfigure();
        return true;
    }

    private Port getPort(int index) {
        return getPort(ConfigFile.Instance(), index);
    }

    private Receiver getReceiver(int index) {
        return getReceiver(ConfigFile.Instance(), index);
    }

    private Receiver getReceiver(ConfigFile configFile, int index) {
        List<Receiver> receivers = configFile.getReceivers();
        // An out-of-range index usually means the UI is showing a receiver that has not been saved
        // yet, hence the message.
        if (index < 0 || index >= receivers.size()) {
            throw new RequestValidationException("Please save the current server connection configuration first");
        }

        return receivers.get(index);
    }

    private Port getPort(ConfigFile configFile, int index) {
        LicenseServer defaultServer = configFile.getDefaultServer();
        List<Port> ports = defaultServer.getPorts();
        // Same bounds rule for ports: valid indexes are 0 to size minus 1 of the default server's
        // port list.
        if (index < 0 || index >= ports.size()) {
            throw new RequestValidationException("Please save the current license manager configuration first");
        }

        return ports.get(index);
    }

    @ExceptionHandler
    void handleInvocationTargetException(InvocationTargetException e, HttpServletResponse response) throws IOException {
        response.sendError(HttpStatus.BAD_REQUEST.value(), e.getCause().getMessage());
    }
}
