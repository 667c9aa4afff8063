/*
 * Runs a long-lived monitoring service. main reads start or stop from the command line, loads the
 * XML configuration, creates one worker thread per active receiver, and then builds a set of
 * periodic senders for each configured port: external commands, option-file cyclers, license
 * readers and composite log/license data readers. Senders are observables, and observeReceiver
 * subscribes every existing receiver worker and the recorder to each one. This is why receivers
 * must be built before senders. sendInfo fans each message out to every receiver's buffer. One
 * shared instance owns all threads, executors and the Quartz scheduler; stop tears them down, and
 * reconfigure rebuilds everything from the same configuration file.
 */
package project;

import com.solderia.broker.flexlm.ipresolver.IPResolver;
import com.solderia.broker.updater.UpdateStatus;
import com.solderia.broker.webui.BrokerConfigurationApplication;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.PortInUseException;

import persistentqueue.BufferFileConverter;

import project.brokerKeepAlive.BrokerKeepAlive;
import project.brokerKeepAlive.GetBrokerCommands;
import project.commands.BroadcastUILocation;
import project.commands.CheckConnection;
import project.commands.CheckConnectionResult;
import project.commands.DumpThreads;
import project.commands.ThreadDump;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.Vendor;
import project.externalcommands.CommandResult;
import project.externalcommands.ExternalCommand;
import project.externalcommands.OnDemandCommandsManager;
import project.licensereader.LicenseReader;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.CompositeLogLicenseDataReader;
import project.logreader.FlexLMLogReader;
import project.logreader.LogBasedDataInquiry;
import project.logreader.LogReader;
import project.messages.CommandResultMessage;
import project.messages.ConfigMessage;
import project.portattributes.PortAttributesWorker;
import project.recorder.Recorder;
import project.tcpConnectionWorker.TcpConnectionWorker;
import project.transport.OpenLmTransport;
import project.vendorCycler.VendorCycler;

import tools.ConfigurationManager;
import tools.LogTools;
import tools.ProxySettings;
import tools.SystemTools;
import tools.messaging.BrokerMessageChannel;

/**
 * Single shared instance, reached only through getInstance because the constructor is private.
 */
public class MainProgram {

   /**
    * Created lazily by getInstance and stays null if construction throws; main's stop path checks
    * it for exactly that case.
    */
   private static MainProgram mainProgram = null;
   /**
    * Kept in step with mapRunnables: createReceiverThread adds to both and the watchdog removes
    * from both, so every thread listed here has a worker in the map.
    */
   private List<Thread> receiverThreads = new ArrayList<Thread>(0);
   private Map<Thread, ReceiverMonitorThread> mapRunnables = new HashMap<Thread, ReceiverMonitorThread>(0);
   private Scheduler scheduler;
   private String brokerVerson;
   /**
    * Set to the bufferfiles folder under the working directory in start, before receivers are
    * built, because each MessageBuffer is created with it.
    */
   private File bufferFilesPath;

   /**
    * These four lists are filled per port by initObservableObjects through addSender, then read by
    * initObservableThreads to size and schedule the executors; reconfigure empties them before
    * rebuilding.
    */
   private List<CompositeLogLicenseDataReader> dataInquirySenders = new ArrayList<CompositeLogLicenseDataReader>();
   private List<ExternalCommand> external_commands = new ArrayList<ExternalCommand>();
   private List<VendorCycler> option_files = new ArrayList<VendorCycler>();
   private List<LicenseReader> license_readers = new ArrayList<LicenseReader>();

   /**
    * Replaced as a whole by reconfigure; volatile so scheduled tasks reading it on other threads
    * see the new instance.
    */
   public volatile ConfigFile config;
   /**
    * Bounded to 30 entries and shared with the on-demand command manager, which offers into it;
    * messageScheduleTask drains it.
    */
   private BlockingQueue<BrokerMessage> serverMessagesWaiting = new LinkedBlockingDeque<BrokerMessage>(30);
   private ScheduledExecutorService messagesThreads;
   private ScheduledExecutorService receiverWatchDog;
   /**
    * Drains with poll until the queue is empty, so one run never blocks waiting for messages; each
    * message goes through sendInfo, and an exception on one is logged so the remaining messages
    * are still sent.
    */
   final Runnable messageScheduleTask = new Runnable() {
      @Override
      public void run() {
         logger.debug("messageScheduleTask run");
         BrokerMessage msg;
         while ((msg = serverMessagesWaiting.poll()) != null) {
            try {
               logger.debug("messageScheduleTask is about to send message to server ");
               sendInfo(msg);
            }
            catch(Exception ex) {
               logger.error(ex.getMessage(), ex);
            }
         }
      }
   };

   /**
    * Built in the constructor around serverMessagesWaiting and handed to every receiver worker in
    * startReporting.
    */
   public final OnDemandCommandsManager onDemandSoldeRiaCommandManager;
   private ScheduledExecutorService externalComandsExecuterService;
   private ScheduledExecutorService dataInquiryExecuterService;
   private ScheduledExecutorService optionFileExecuterService;
   private ScheduledExecutorService licenseFileExecuterService;
   private ScheduledExecutorService brokerKeepAliveExecuterService ;
   private ScheduledExecutorService getBrokerCommandsExecutorService ;
   private ScheduledExecutorService portBroadcastScheduler;
   private ScheduledExecutorService configurationScheduler;
   private ScheduledExecutorService tcpConnectionScheduler;
   private ScheduledExecutorService portAttributesScheduler;
   private IPResolver ipResolver;

   private static Logger logger;

   private BrokerLoggingSchedulerFactory schedulerFactory;
   /**
    * Static, so it outlives a failed construction; once initMainProgram has set it, later
    * constructions skip the one-time setup.
    */
   private static boolean init_flag = false;


   /**
    * Builds the instance on first call. If the constructor throws, the error goes through
    * java.util.logging and null is returned, so a later call tries again.
    */
   public static MainProgram getInstance() {
      if (mainProgram == null) {
         try {
            mainProgram = new MainProgram();
         } catch (Exception ex) {
            java.util.logging.Logger.getLogger(MainProgram.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      return mainProgram;
   }

   /**
    * Adds the sender to the given list and subscribes all current receiver workers and the
    * recorder to it; receivers created afterwards are not subscribed by this call.
    */
   public <T extends AbstractSenderObject> void addSender(T sender, List<T> list) {
      list.add(sender);
      observeReceiver( sender );
   }

   /**
    * Runs the one-time setup unless it already ran, then builds the on-demand manager; the flag is
    * checked a second time so construction fails if setup did not complete.
    */
   private MainProgram() throws Exception {
      if (!init_flag) {
         initMainProgram();
      }
      onDemandSoldeRiaCommandManager = new OnDemandCommandsManager(serverMessagesWaiting);
      if (!init_flag) {
         throw new Exception("Main Program not initialized properly.");
      }
   }

   /**
    * Order matters here. The broker.path and broker.version system properties are set before the
    * first slf4j logger is obtained. Proxy settings load once logging works. Standard streams are
    * redirected last, after the logger and the scheduler factory exist.
    */
   private void initMainProgram() {

      System.setProperty("broker.path", new File(".").getAbsolutePath());

      loadConfigProperties();
      logger = LoggerFactory.getLogger(MainProgram.class);
      logger.info("Logger initialized.");
      loadProxyProperties();
      schedulerFactory = new BrokerLoggingSchedulerFactory(logger);
      redirectStdout();
      init_flag = true;
   }

   /**
    * Both standard output and standard error are copied into the single STDOUT logger at info
    * level, and they still print to the original streams.
    */
   private void redirectStdout() {
      Logger log = LoggerFactory.getLogger("STDOUT");
      System.setOut(createLoggingProxy(log, System.out));
      System.setErr(createLoggingProxy(log, System.err));
   }

   /**
    * Creates a PrintStream that redirects output into the slf4j log
    * @param logger Target logger
    * @param realPrintStream original PrintStream
    * @return PrintStream that outputs into original PrintStream and into log
    */
   private static PrintStream createLoggingProxy(final Logger logger, final PrintStream realPrintStream) {
      // Only print(String) is overridden, so only output that reaches that overload is copied to
      // the log; the wrapped original stream still receives everything.
      return new PrintStream(realPrintStream) {
         @Override
         public void print(final String string) {
            realPrintStream.print(string);
            logger.info(string);
         }
      };
   }

   /**
    * Reads the version through a ConfigurationManager rooted at the working directory; a read
    * failure is only printed to standard error.
    */
   private void loadConfigProperties() {
      try {
         ConfigurationManager configManager = new ConfigurationManager(new File("."));
         brokerVerson = configManager.getVersion();
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (brokerVerson != null) {
         System.setProperty("broker.version", brokerVerson);
      }
   }

   private void loadProxyProperties() {
      // load proxy.properties if exists into system properties
      File proxyFile = new File("proxy.properties");
      if( proxyFile.exists()) {
         try(FileReader reader = new FileReader(proxyFile)) {
            final Properties proxySettings = new Properties();
            proxySettings.load( reader);
            // Every key in the file becomes a system property, so the standard JDK proxy keys such
            // as http.proxyHost take effect for URL connections.
            proxySettings.forEach( (k, v) -> System.setProperty(String.valueOf(k), String.valueOf(v)));
            // Installs a process-wide authenticator that answers only proxy challenges; every
            // other challenge gets null.
            Authenticator.setDefault(new Authenticator() {
               @Override
               protected PasswordAuthentication getPasswordAuthentication() {
                  if (getRequestorType() == RequestorType.PROXY) {
                     if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Proxy Auth requested: %s://%s:%s ", getRequestingProtocol(), getRequestingHost(), getRequestingPort()));
                     }
                     // Keys are looked up by the lowercased protocol. For example, an HTTPS
                     // challenge reads https.proxyHost, https.proxyPort (default 80),
                     // https.proxyUser and https.proxyPassword.
                     String protocol = getRequestingProtocol().toLowerCase();
                     String host = proxySettings.getProperty(protocol + ".proxyHost", "");
                     String port = proxySettings.getProperty(protocol + ".proxyPort", "80");
                     String user = proxySettings.getProperty(protocol + ".proxyUser", "");
                     String password = proxySettings.getProperty(protocol + ".proxyPassword", "");
                     password = ProxySettings.dec(password);
                     // Credentials are returned only when the challenging host matches the
                     // configured host, ignoring case, and the port matches exactly. For example,
                     // host proxy1 on port 3128 needs https.proxyHost=proxy1 and
                     // https.proxyPort=3128; anything else logs an error and returns null.
                     if (getRequestingHost().equalsIgnoreCase(host)) {
                        if (Integer.parseInt(port) == getRequestingPort()) {
                           // Seems to be OK.
                           return new PasswordAuthentication(user, password.toCharArray());
                        }
                     }
                     logger.error(String.format("No authentication found in proxy.properties for %s:%s", getRequestingHost(), getRequestingPort()));
                  }
                  return null;
               }
            });
         } catch (IOException e) {
            logger.error(e.getMessage(), e);
         }
      }
   }

   /**
    * Must run after initObservableObjects has filled the sender lists and after the Quartz
    * scheduler has started, since the pools are sized from the lists and the composite readers are
    * registered with the scheduler.
    */
   public void initObservableThreads() throws Exception {

      logger.info("init threads for observable objects (log_readers, external commands, option files)");
      // Pools are sized from the list lengths, so they have to be created after the lists are
      // complete.
      externalComandsExecuterService = schedulerFactory.createScheduler(external_commands.size(), "ExternalCommand");
      optionFileExecuterService = schedulerFactory.createScheduler(option_files.size(), "OptionFile");
      licenseFileExecuterService = schedulerFactory.createScheduler(license_readers.size(), "LicenseFile");
      // The data-inquiry pool is sized at twice the number of composite readers.
      // setRemoveOnCancelPolicy(true) drops cancelled tasks from the work queue at once instead of
      // leaving them until their delay expires; the delegate is then wrapped by the factory's
      // proxy.
      ScheduledThreadPoolExecutor delegate = schedulerFactory.createDelegate(dataInquirySenders.size() * 2, "DataInquiry/LogReader");
      delegate.setRemoveOnCancelPolicy(true);
      dataInquiryExecuterService = schedulerFactory.proxy(delegate);

      for (int i = 0; i < external_commands.size(); i++) {
         ExternalCommand ec = external_commands.get(i);
         logger.info("init thread for external_commands #" + i);
         int interval = ec.getTimeInterval();
         // Starts are staggered by one second per command: command 0 starts at 15 s and command 3
         // at 18 s. Each then repeats interval seconds after its previous run ends.
         int delay = 15 + i;
         externalComandsExecuterService.scheduleWithFixedDelay(ec, delay, interval, TimeUnit.SECONDS);
      }

      for (int i = 0; i < option_files.size(); i++) {
         VendorCycler vc = option_files.get(i);
         logger.info("init thread for option_files #" + i);
         if (vc.getVendor().isOptionFileEnabled()) {
            logger.info("init thread for one-shot sending option_file #" + i);
            // A watched option file is sent once after one second, then again on a fixed delay
            // starting at 15+i seconds.
            optionFileExecuterService.schedule(vc, 1, TimeUnit.SECONDS);

            logger.debug("init thread for scheduled sending option_file #" + i);
            optionFileExecuterService.scheduleWithFixedDelay(vc, 15 + i, vc.getTimeInterval(), TimeUnit.SECONDS);
         } else {
            logger.debug("NOT init thread for scheduled sending option_file #" + i + "since the option file is not marked to be Watched ");
         }
      }

      for (int i = 0; i < license_readers.size(); i++) {
         LicenseReader licRdr = license_readers.get(i);
         if (licRdr.isEnabled()) {
            logger.info("init thread for license_reader #" + i);
            logger.info("init thread for one-shot sending license_reader #" + i);
            licenseFileExecuterService.schedule(licRdr, 1, TimeUnit.SECONDS);

            logger.debug("init thread for scheduled sending license file #" + i);
            // License readers follow the same pattern, offset to 17+i seconds, two seconds after
            // the matching command slot.
            licenseFileExecuterService.scheduleWithFixedDelay(licRdr, 17 + i,
                  licRdr.getTimeInterval(), TimeUnit.SECONDS);
         } else {
            logger.warn("NOT init thread for scheduled sending license file #" + i + "since the license file is not marked to be Watched ");
         }
      }
      // Every 12 hours, with the first run 12 hours after startup, each port's license readers are
      // reset and rerun with a CommandResult built from code -1, null output and the port.
      if(license_readers.size() >0) {
         licenseFileExecuterService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
               // Reads the config field at each run, so after reconfigure it walks the new server
               // list.
               for (LicenseServer licenseServer : config.getServers()) {
                  for (Port port : licenseServer.getPorts()) {
                     resetPortLicenseFiles(port, new CommandResult(-1, null, port));
                  }
               }
            }
         }, 12, 12, TimeUnit.HOURS);
      }


      for (int i = 0; i < dataInquirySenders.size(); i++) {
         CompositeLogLicenseDataReader dataInquiry = dataInquirySenders.get(i);
         logger.info("init thread for Data Inquiry # " + i);
         // Each composite reader is handed to Quartz. If its first fire time is more than 3 ms
         // away, it is also run once right away on the executor, so it does not wait for the first
         // trigger.
         Date next = quartzSchedule(dataInquiry);
         if(next.getTime() - System.currentTimeMillis() > 3 ) {
            dataInquiryExecuterService.schedule(dataInquiry, 0, TimeUnit.SECONDS);
         }
      }
   }

   /**
    * Builds a Quartz job per port, identified by port id in group CompositeLogLicenseReader, with
    * the reader stored under key SenderObject; a second job for the same port id clashes on that
    * key. Intervals of 60 minutes or more repeat at a plain interval. Shorter intervals fire at
    * second 30 of every Nth minute of the hour, and misfires are skipped. For example, 15 gives
    * hh:00:30, hh:15:30, hh:30:30 and hh:45:30, while 7 restarts at minute 0 after minute 56.
    */
   private Date quartzSchedule(CompositeLogLicenseDataReader composite) throws SchedulerException, ParseException {
      String portId = composite.getPort().getId();
      Trigger trigger;
      int timeIntervalMinutes = composite.getTimeIntervalMinutes();
      ScheduleBuilder schedule;
      if(timeIntervalMinutes >= 60) {
         schedule = SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(timeIntervalMinutes).repeatForever();
      }
         else {
         CronExpression cron = new CronExpression(String.format("30 */%s * * * ? *", timeIntervalMinutes));
         schedule = CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing();
      }
      trigger = TriggerBuilder.newTrigger()
            .withIdentity("Trigger-" + portId, "CompositeLogLicenseReader")
            .startNow()
            .withSchedule(schedule)
            .build();
      JobDetail job = JobBuilder.newJob(QuartzSenderObjectJob.class)
            .withIdentity("Job-" + portId, "CompositeLogLicenseReader")
            .build();
      job.getJobDataMap().put("SenderObject", composite);
      scheduler.scheduleJob(job, trigger);

      return trigger.getNextFireTime();
   }

   /**
    * Lets other code register Quartz jobs on the shared scheduler; valid only after
    * startMonitoring has created it.
    */
   public void schedule(JobDetail job, Trigger trigger) throws SchedulerException {
      scheduler.scheduleJob(job, trigger);
   }

   /**
    * Schedules at a fixed rate in seconds, with the first run aligned to the next half-minute by
    * dataInquiryDelay.
    */
   private ScheduledFuture<?> scheduleDataInquiry(int interval, ScheduleSynchronizer sync) {
      int delay = dataInquiryDelay();
      logger.debug(String.format("Delay=%s, Interval=%s", delay, interval));
      return dataInquiryExecuterService.scheduleAtFixedRate(sync, delay, interval, TimeUnit.SECONDS);
   }

   /**
    * Seconds until the clock next reads second 30. At second 10 the delay is 20; at second 45,
    * 30-45=-15 becomes 45.
    */
   private int dataInquiryDelay() {
      int seconds = Calendar.getInstance().get(Calendar.SECOND);
      int delay = 30 - seconds;
      if(delay < 0) {
         delay += 60;
      }
      return delay;
   }

   /**
    * start builds the instance, loads the configuration named by the second argument (null when it
    * is absent) and starts the web UI. stop acts only if an instance exists in this JVM. Any other
    * argument, a stop without an instance, or any thrown error falls through to the abort message
    * and a stop of whatever was built.
    */
   public static void main(String[] args) {
      // Set before any networking code runs, so sockets created later prefer IPv4.
      System.setProperty("java.net.preferIPv4Stack", "true");
      SystemTools.setDefaultHTTPTimeout();
      try {
         System.out.println("start main");
         if (args.length < 1) {
            System.out.println("fix service arguments , at list start\\stop ");
            usage();
            return;
         }
         String startStopCommand = args[0];
         System.out.println("arg[0] startStopCommand =  " + startStopCommand);

         if ("start".equals(startStopCommand)) {
            String filename = null;
            if (args.length > 1) {
               filename = args[1];
               System.out.println("arg[1] config filename = " + filename);
            }
            System.out.println("Starting Application ....");
            MainProgram mp = getInstance();
            logger.info("Starting Application. Configuration file is:" + filename);
             
            String configFile = filename;
            mp.start(configFile);

            System.out.println(mp.external_commands.size() + " ExternalCommands started successfully...");
            System.out.println(mp.option_files.size() + " OptionFileReaders started successfully...");
            System.out.println(mp.license_readers.size() + " License Readers started successfully...");
            System.out.println(mp.dataInquirySenders.size() + " Composite Log/License Data Readers started successfully...");
            logger.info("Application started successfully...");
            logger.info(mp.external_commands.size() + " ExternalCommands started successfully...");
            logger.info(mp.option_files.size() + " OptionFileReaders started successfully...");
            logger.info(mp.license_readers.size() + " License Readers started successfully...");
            logger.info(mp.dataInquirySenders.size() + "  Composite Log/License Data Readers started successfully...");
            logger.debug("All Threads activity should start in 5 seconds...");
            logger.info("Application started successfully...");
 
            // A web UI failure is only logged as a warning; monitoring started above keeps
            // running.
            try {
               mp.startWebUI();
            } catch (Exception e) {
               logger.warn(e.getMessage(), e);
            }
            return;
         }
         else {
            if ("stop".equals(startStopCommand)) {
               if (mainProgram != null) {
                  mainProgram.stop();
                  return;
               }
               else {
                  System.out.println("mainProgram is null, cant stop ");
               }
            }
         }
      }
      catch (Throwable e) {
         System.out.println("Error :" + e.getMessage());
         e.printStackTrace();
         try {
            if (logger != null) {
               logger.error("Error :" + e.getMessage(), e);
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
      System.out.println("Unable to start Broker . Application aborted...");
      if (logger != null) {
         logger.error("Unable to start Broker . Application aborted...");
      }

      if (mainProgram != null) {
         mainProgram.stop();
      }
   }

   /**
    * Starts the embedded Spring Boot UI when allowed. When the cause of a failure is
    * PortInUseException, it retries on the next port, up to 500 attempts: if 8080 is busy it tries
    * 8081. Any other error ends the attempts. The port that binds is written to both the in-memory
    * and the on-file configuration, and a broadcast of it is sent every 300 seconds after a
    * 10-second delay.
    */
   void startWebUI() {
      if (config.isWebUIAllowed()) {
         logger.info("Starting Web UI");
         int tcpPort = config.getUIPort();
         SpringApplication app = new SpringApplication(BrokerConfigurationApplication.class);

         int attempts = 0;
         while (true) {
            boolean portBindingFailed;
            try {
                final HashMap<String, Object> props = new HashMap<>();
                props.put("server.port", tcpPort);
                props.put("broker.version", brokerVerson);
                props.put("broker.hostname", machineName());
                props.put("server.connection-timeout", 300000L);
                String logLevel = LogTools.getLogLevel();
                // Passes the service log level to Spring Boot, mapping ALL to TRACE because Spring
                // Boot's level names have no ALL.
                props.put("logging.level.root", logLevel.equals("ALL") ? "TRACE" : logLevel);
                app.setDefaultProperties(props);
                app.run();

                System.out.println("Web UI started at port " + tcpPort);
               logger.info("Web UI started at port " + tcpPort);
               portBindingFailed = false;
               // Copied into a final local so the file updater and the broadcast lambda can
               // capture it.
               final int httpPort = tcpPort;
               this.config.setUIPort(httpPort);
               config.updateInFile(new ConfigFile.Updater() {
                  @Override
                  public ConfigFile update(ConfigFile configFile) {
                     configFile.setUIPort(httpPort);
                     return configFile;
                  }
               });

               logger.debug("Setup UI port broadcast");
                portBroadcastScheduler = schedulerFactory.createScheduler(1, "UI Port Broadcast");
                portBroadcastScheduler.scheduleAtFixedRate(() -> {
                 try {
                    BrokerMessageChannel.getInstance().send(new BroadcastUILocation(httpPort, brokerVerson));
                 } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                 }
              },10, 300, TimeUnit.SECONDS);
                return;
            } catch (Exception e) {
               if(e.getCause() instanceof PortInUseException) {
                  portBindingFailed = true;
                  tcpPort++;
                  attempts++;
               } else {
                  portBindingFailed = false;
                  logger.error(e.getMessage(), e);
               }
            }
            // Leaves the loop after a failure that was not a port conflict, or after 500 port
            // attempts.
            if(!portBindingFailed || attempts >= 500) {
               return;
            }
         }
      }
      logger.info("Web UI is off. See webUIPort in broker.xml");
   }

   /**
    * Walks every port of every server. The MDC is cleared after each port, so logging context
    * captured for one port does not carry into the next port's setup.
    */
   private void initObservableObjects() {
      
      for ( LicenseServer ls : config.getServers()) {
          logger.info("initialize observable for host:"+ls.getHost());
          for( Port prt : ls.getPorts() ) {
              prt.captureLoggingContext();
              initObservableObjects( ls, prt);
              MDC.clear();
          }
          
      }
      
      
   }

    /**
     * Builds all senders for one active port and wires them together; inactive ports get nothing.
     * The per-port license reader and vendor cycler lists exist so that a debug log reader is
     * linked only to this port's readers.
     */
    private void initObservableObjects(LicenseServer ls, Port prt) {
        logger.info("initialize observable for port:" + prt.getPortNumber());
        List<LicenseReader> portLicenseReaders = new ArrayList<>();
        List<VendorCycler> portVendorCycler = new ArrayList<>();
        if (prt.isIsActive() ) {

            //initialize licencse files
            logger.info("initialize observable for licenseFiles");
            // Created only for log-based ports; it is appended to the command list below and fed
            // by session-tracking log readers.
            LogBasedDataInquiry logBasedDataInquiry = null;
            if (prt.isLogBased()) {
               logBasedDataInquiry = new LogBasedDataInquiry(prt);
            }
             try {
               logger.debug(String.format("about to initialize license file for port %s ", prt.getPortNumber()));
               if (prt.isLicenseFileSupported()) {
                  LicenseReader licReader = new LicenseReader(prt);
                  addSender(licReader, license_readers);
                  portLicenseReaders.add(licReader);
               }
               logger.debug("added license file reader [" + prt.getLicenseFilePath() + "]");
            } catch (Exception e) {
                logger.error("Error initialize license readers of server :"+ ls.getHost()+" port:"+prt.getPortNumber(), e);
            }
             
            logger.info("initialize observable for Commands");
            CompositeLogLicenseDataReader compositeLogLicenseDataReader = null;
            // A copy of the port's commands, so appending the log-based inquiry leaves the port's
            // own list unchanged.
            ArrayList<Command> commands = new ArrayList<>(prt.getCommands());
            if (prt.isLogBased()) {
               commands.add(logBasedDataInquiry);
            }
            for ( Command cmd : commands ) {
                if (!cmd.isEnabled()) {
                   continue;
                }
                COMMAND_KEY commandKey = cmd.getKey();
                // Result transformers and output filters come from the port configuration, keyed
                // by the command key.
                if (prt.hasResultTransformer(commandKey)) {
                   cmd.setResultTransformer(prt.createResultTransformer(commandKey));
                }
                if (prt.hasOutputFilter( commandKey )) {
                   cmd.setFilterFactory(prt.createFilterFactory( commandKey ));
                }
               // The data-inquiry command becomes the port's composite reader, using the log-based
               // inquiry for log-based ports and the port's own implementation otherwise. The
               // status command is folded in only when it exists, is periodic and is enabled;
               // otherwise null is passed.
               if (commandKey == COMMAND_KEY.data_inquiry) {
                  Command dataInquiry = prt.isLogBased() ? logBasedDataInquiry : prt.getDataInquiryImplementation();
                  Command status = prt.getCommandByKey( COMMAND_KEY.status );
                  compositeLogLicenseDataReader = new CompositeLogLicenseDataReader(prt, dataInquiry, status != null && prt.isPeriodic(status) && status.isEnabled() ? status : null);
                  logger.info("adding CompositeLogLicenseDataReader: " + cmd.getCommandLine());
                  addSender(compositeLogLicenseDataReader, dataInquirySenders);
               }
                else if (prt.isPeriodic(cmd) && cmd.isEnabled() && commandKey != COMMAND_KEY.status) {
                   // status set periodically by compositeLogLicenseReader
                   try {
                      // A failure to build one external command is logged, and the loop continues
                      // with the next command.
                      ExternalCommand ec = new ExternalCommand(ls.getHost(), prt,cmd); 
                      logger.info("adding ExternalCommand: " + cmd.getCommandLine());
                      addSender(ec, external_commands);
                   } catch (Exception e) {
                      logger.error("Error init observable for external command "+ cmd.getCommandLine(), e);
                   }
                }
            }
            // Without a composite reader, the log readers created below are not attached to
            // anything.
            if(compositeLogLicenseDataReader == null) {
               logger.warn("No Data Inquiry command found.");
            }

            //initialize Vendor option files
            logger.info("initialize observable for Vendors option files");
            for ( Vendor ven : prt.getVendors() ) {
                
              // Only vendors with an option file get a cycler, which is also kept in the per-port
              // list for the debug log reader.
              if(ven.getOptionFile() != null) {
                 VendorCycler vc = new VendorCycler( prt , ven );
                 logger.info("adding VendorCycler for option file : " + ven.getOptionFile().getPath());
                 addSender(vc, option_files);
                 portVendorCycler.add(vc);
              }
            }

            //initialize log files
            logger.info("initialize observable for logFiles");
            for (LogFile lf : prt.getLogFiles()) {
               // Skips disabled entries and blank paths; a failure on one log file is logged
               // without stopping the others.
               if (lf.getIsEnabled() && StringUtils.isNotBlank(lf.getFilePath())) {
                  try {
                     boolean logTypeSupported = prt.isLogTypeSupported(lf.getType());
                     // An unsupported type is corrected in two places. On disk, every unsupported
                     // log type of this port is rewritten to other; in memory, only this entry is
                     // changed.
                     if(!logTypeSupported) {
                        logger.warn(String.format("Misconfiguration: %s is not supported by %s", lf.getType(), prt.getLMType()));
                        getInstance().config.updateInFile(new ConfigFile.Updater() {
                           @Override
                           public ConfigFile update(ConfigFile configFile) {
                              // Finds the port in the file copy by server name and numeric port,
                              // so the port number string must parse as an integer.
                              Port p = configFile.getPort(prt.getServerName(), Integer.parseInt(prt.getPortNumber()));
                              for (LogFile file : p.getLogFiles()) {
                                 if(!p.isLogTypeSupported(file.getType())){
                                    file.setType("other");
                                 }
                              }
                              return configFile;
                           }
                        });
                        lf.setType("other");
                     }
                     LogReader lr;
                      // Debug logs get a FlexLMLogReader linked to this port's license readers and
                      // vendor cyclers. Other logs get the reader type the port creates, falling
                      // back to a plain LogReader when the port returns null.
                      if(lf.isDebug()) {
                         lr = new FlexLMLogReader(ls.getHost(), prt.getPortAsNumber(), lf, portLicenseReaders, portVendorCycler);
                      } else {
                         LogReader slr = (LogReader) prt.createLogReader(lf);
                         if(slr == null) {
                            logger.warn(String.format("Failed to create log reader for Log Based port %s %s. Fall back to default Other type. It is to be sent to Server as it is", prt, lf));
                            slr = new LogReader(ls.getHost(), prt.getPortAsNumber(),lf);
                         }
                         lr = slr;
                         // Session-tracking readers also supply usage data to the log-based
                         // inquiry.
                         if(logBasedDataInquiry != null && slr instanceof AbstractSessionTrackingLogReader) {
                            logBasedDataInquiry.addUsageSupplier((AbstractSessionTrackingLogReader)slr);
                         }
                      }
                      logger.info("adding logReader: "+lf.getFilePath()+ " as pattern: "+lf.getIsFileNamePattern());
                     // Each log reader is added to the composite and given a callback that queues
                     // the composite for an immediate run on the data-inquiry executor.
                     if(compositeLogLicenseDataReader != null) {
                        final CompositeLogLicenseDataReader clr = compositeLogLicenseDataReader;
                        clr.addLogReader(lr);
                        lr.setRunImmediatellyCallback(new Runnable() {
                           @Override
                           public void run() {
                              runImmediately(clr);
                           }
                        });
                     }
                  } catch (Exception e) {
                      logger.error("Error could not create reader for :"+lf.getFilePath()+ " as pattern: "+lf.getIsFileNamePattern()+" for host:"+ls.getHost()+" port:"+prt.getPortNumber(), e);
                  }
               }
            }
         }
    }
   private static void usage() {
      System.out.println("start\\stop command or XML configuration file not specified as argument to this program.");
   }

   /**
    * Fans one message out to every receiver thread. Each receiver gets its own clone and is
    * skipped when the message cannot be sent to it; otherwise its worker assigns a message ID and
    * offers the clone to its buffer. A refused offer is logged as an error when the message must
    * be buffered, and otherwise at debug level with the buffer's online or offline state. Any
    * exception ends the loop, so later receivers miss the message; it is logged by type and not
    * rethrown.
    */
   public String sendInfo(BrokerMessage brokerMessage) {
      logger.info(" sendInfo [" + brokerMessage.getMessageType() + "]");
      String response = "";
      try {
         try {
            synchronized (receiverThreads) {
            for (Thread thread : receiverThreads) {
               MessageBuffer queue = mapRunnables.get(thread).getMessageBuffer();
               logger.debug(" adding a message to the queue of thread [" + thread.getName() + "]");
               // A separate clone per receiver keeps the ID one worker sets from touching another
               // receiver's copy.
               BrokerMessage newMessage = brokerMessage.clone();
               ReceiverMonitorThread receiverMonitorTask = mapRunnables.get(thread);
               Receiver receiver = receiverMonitorTask.getReceiver();
               if (newMessage.canBeSentTo(receiver)) {
                  boolean addedToQueue = receiverMonitorTask.setMessageIDAndOffer( newMessage );
                  String messageType = brokerMessage.getMessageType().toString();
                  if (addedToQueue) {
                     logger.debug(String.format(" message type [%s] added to the queue of thread [%s] , message buffer status size is [%s] ",
                     messageType, thread.getName(), queue.getBufferStatusInformation()));
                  }
                  else if (newMessage.mustBeBuffered()){
                     logger.error(String.format("COULD NOT add message type [%s] to the queue of thread [%s] , message buffer status is [%s] ",
                     messageType, thread.getName(), queue.getBufferStatusInformation()));
                  }
                  else {
                     boolean offline = receiverMonitorTask.getMessageBuffer().isOffline();
                     logger.debug(String.format("Message [%s] wasn't added to the buffer queue. Buffer status is [%s] ", messageType, offline ?
                     "offline" : "online"));
                  }
               }
               else {
                  logger.debug(String.format("%s doesn't belong to %s", newMessage.toString(), receiver));
               }
            }
            }
         } catch (IllegalStateException ex) {
            logger.error("element cannot be added at this time due to capacity restrictions ", ex);
         } catch (ClassCastException ex) {
            logger.error(" the class of the specified element prevents it from being added to this queue ", ex);
         } catch (NullPointerException ex) {
            logger.error("the specified element is null ", ex);
         } catch (IllegalArgumentException ex) {
            logger.error(" some property of the specified element prevents it from being added to this queue", ex);
         }
         catch(Throwable e) {
            logger.error(e.getMessage(), e);
         }
      }
      finally {
      }
      return response;
   }

    /**
     * Startup order: the configuration and log level come first. Buffer files are converted before
     * any MessageBuffer reads them, then the message-channel listeners are added. Receivers are
     * built next, then senders, which subscribes the receivers just created. IP capture follows,
     * and finally a pending update result is queued.
     */
    private void start(String filename) {
        System.out.println("----------------service is starting .. " + new Date());
        config = ConfigFile.Instance(filename);
        LogTools.setLogLevel(config.getAdvanceSetting().ServiceLogLevel);
        bufferFilesPath = new File("bufferfiles");
        logger.info("Converting buffer files to new format and compressing them.");
        new BufferFileConverter(bufferFilesPath).convert();
        logger.info("Buffer files successfully converted.");
        logger.debug("start initialize receivers");
        setupConnectionCheckListener();
        setupThreadDumpListener();
        startReporting();
        startMonitoring();
        startIPCapture();
        validateUpdateAfterRestart();
    }

    /**
     * Collects ports flagged for IP monitoring. Only when there is at least one is a resolver
     * built, with a pool sized to the port count, the OS type and the default server host; it is
     * subscribed to the receivers before it starts.
     */
    private void startIPCapture() {
        List<Port> ports2monitor = new ArrayList<>();
        for (LicenseServer server : config.getServers()) {
            for (Port port : server.getPorts()) {
                if(port.isMonitorIP()) {
                    ports2monitor.add(port);
                }
            }
        }
        if(!ports2monitor.isEmpty()) {
            ScheduledExecutorService ipMonitoringScheduler = schedulerFactory.createScheduler(ports2monitor.size(), "IP-Monitor");
            ipResolver = new IPResolver(ports2monitor, ipMonitoringScheduler, SystemTools.isWindows(), this.config.getDefaultServer().getHost());
            observeReceiver(ipResolver);
            ipResolver.start();
        }
    }

    /**
     * If an update status file awaits validation and needs an on-demand reply, the reply is built
     * with the current version and handed to sendInfo. The file is then deleted, so the reply goes
     * out only once after the restart. An I/O error is logged.
     */
    private void validateUpdateAfterRestart() {
      try {
         if (UpdateStatus.isToValidate()) {
             logger.info("Update file found: update-status.json");
             UpdateStatus status = UpdateStatus.load();
             if (status.requiresOnDemandResponse()) {
                BrokerMessage brokerMessage = status.asBrokerMessage(brokerVerson);
                if (logger.isDebugEnabled()) {
                    String json = ((CommandResultMessage)brokerMessage.getMessage()).toJSON();
                    logger.debug("Sending on demand command response: " + json);
                }
                sendInfo(brokerMessage);
                logger.debug("Update On demand command result is enqueued");
                status.delete();
            }
         }
      } catch (IOException e) {
         logger.error(e.getMessage(), e);
      }
    }

    /**
     * Builds the senders, starts Quartz and the per-sender executors, then the fixed schedules,
     * the message drain and the receiver watchdog. A failure in the Quartz or sender phase is
     * logged, and everything after it still starts.
     */
    private void startMonitoring() {
        initObservableObjects();
        try {
            try {
                Properties props = new Properties();
                // Quartz gets at least 10 threads, or two per port when that is more: 8 ports give
                // 16. A trigger more than 11 seconds late counts as misfired.
                props.setProperty("org.quartz.threadPool.threadCount", String.valueOf(Math.max(10, config.getPortsTotal() * 2)));
                props.setProperty("org.quartz.jobStore.misfireThreshold", "11000");
                scheduler = new StdSchedulerFactory(props).getScheduler();
                scheduler.start();
            } catch (SchedulerException e) {
                throw new RuntimeException(e);
            }
            initObservableThreads();

        } catch (Exception ex) {

            logger.error("Error occurred while trying to initialize MainProgram objects ", ex);
        }

        initBrokerKeepAlive(config.getServers());
        scheduleTcpConnectionMonitoring();
        schedulePortAttributesReporting();
        scheduleBrokerConfiguration();
       // start serverMessagesWaiting loop thread 
        messagesThreads = schedulerFactory.createScheduler(1, "ServerMessages");
        // First drain after 10 seconds, then 5 seconds after each drain ends.
        messagesThreads.scheduleWithFixedDelay(messageScheduleTask, 10, 5, TimeUnit.SECONDS);
        receiverWatchDog = schedulerFactory.createScheduler(1, "ReceiverWatchDog");
        final int timeout = 20;
        // Runs every 20 minutes. A worker with no send in 20 minutes has its thread state and
        // stack trace logged as an error. A terminated thread is dropped from both structures and,
        // unless its worker was stopped, replaced by a new thread running the same worker.
        receiverWatchDog.scheduleWithFixedDelay(() -> {
           // iterate over a copy: terminated threads are removed and replaced inside the loop
           for (Thread t: new ArrayList<>(receiverThreads)) {
              ReceiverMonitorThread worker = mapRunnables.get(t);
              Thread.State state = t.getState();
              if(worker.didntSendFor(20, TimeUnit.MINUTES)) {
                String msg = String.format("Suspected inactive thread [%s] status: %s", t.getName(), t.getState());
                StringBuilder sb = new StringBuilder(msg);
                for (StackTraceElement stackTraceElement : t.getStackTrace()) {
                  sb.append(stackTraceElement).append('\n');
                }
                logger.error(sb.toString());
              }
              synchronized (receiverThreads) {
              if(state == Thread.State.TERMINATED) {
                 logger.info(String.format("Thread [%s] is Terminated.", t.getName()));
                 receiverThreads.remove(t);
                 mapRunnables.remove(t);
                 if(!worker.isStopped()) {
                    Thread thread = createReceiverThread(worker);
                    thread.start();
                 }
              }
              }
           }
        }, timeout, timeout, TimeUnit.MINUTES);
    }

   /**
    * Creates a buffer and a worker for each active receiver; a receiver that fails to build is
    * logged and skipped. MessageBuffer gets ten times the port total, counting the total as at
    * least one: 0 ports give 10, 7 ports give 70. createReceiverThread registers each thread.
    */
   private void startReporting() {
      for (Receiver receiver : config.getReceivers()) {
         try {

            if (receiver.isActive()) {
               logger.debug(String.format("before initialize receiver thread for [%s]", receiver.getReceiverUrl()));
               MessageBuffer msgBuffer = new MessageBuffer(receiver, bufferFilesPath, Math.max(config.getPortsTotal(), 1) * 10);
               ReceiverMonitorThread worker = new ReceiverMonitorThread(receiver, msgBuffer, onDemandSoldeRiaCommandManager);

               Thread thread = createReceiverThread(worker);

            }
         } catch (Exception ex) {
            logger.error(String.format("error occurred when trying to create ReceiverMonitorThread for receiver [%s]",
                  receiver.getReceiverUrl()), ex);
         }
      }

      // Threads are started only after every receiver has been registered.
      for (Thread t : receiverThreads) {
         t.start();
      }
   }

   /**
    * Answers each DumpThreads message on the channel with a ThreadDump; send errors are logged.
    */
   private void setupThreadDumpListener() {
      final BrokerMessageChannel messageChannel = BrokerMessageChannel.getInstance();
         messageChannel.addMessageListener(DumpThreads.class, message -> {
               try {
                  messageChannel.send(new ThreadDump(DumpThreads.createThreadDump()));
               } catch (Exception e) {
                  logger.error(e.getMessage(), e);
               }
      });
   }

   /**
    * Wraps a worker in a named thread that logs uncaught exceptions and registers it in
    * receiverThreads and mapRunnables; the caller must start it. Used both at startup and by the
    * watchdog to replace a terminated thread.
    */
   private Thread createReceiverThread(ReceiverMonitorThread worker) {
      Receiver receiver = worker.getReceiver();
      Thread thread = new Thread(worker, "RECEIVER-_" + receiver.getDisplayName());
      thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread t, Throwable e) {
            logger.error(t.getName() + " : " + e.getMessage(), e);
         }
      });
      logger.debug(String.format("receiver thread for [%s] initialized ", receiver.getReceiverUrl()));
      receiverThreads.add(thread);
      mapRunnables.put(thread, worker);
      return thread;
   }

   /**
    * Answers each CheckConnection message by building a transport for the given receiver and
    * probing it. The result starts as FAIL and is always sent from the finally block. On an
    * exception, the cause chain is walked for the first SSLException or UnknownHostException to
    * pick a hint, and the top exception's message is appended: an unknown host yields "Unknown
    * host: " followed by that message.
    */
   private void setupConnectionCheckListener() {
      final BrokerMessageChannel messageChannel = BrokerMessageChannel.getInstance();
      messageChannel.addMessageListener(CheckConnection.class, message -> {
            CheckConnection checkConnection = (CheckConnection) message;
            CheckConnectionResult.Result result = CheckConnectionResult.Result.FAIL;
            String text = "";
            Receiver receiver = checkConnection.data;
            try {
               OpenLmTransport transport = OpenLmTransport.createTransport(receiver);
               if (transport.isServerAccessible()) {
                  result = CheckConnectionResult.Result.SUCCESS;
               }
            } catch (Throwable e) {
               logger.error(e.getMessage(), e);
               Throwable cause = e;
               while (cause != null) {
                  if (cause instanceof SSLException) {
                     text = "SSL connection failed. Please check certificates for " + receiver.getHost() + " and make sure they are trusted\n" +
                           "If a self-signed certificate used, make sure it's installed to Trusted Store\n";
                     break;
                  } else if (cause instanceof  UnknownHostException) {
                     text = "Unknown host: ";
                     break;
                  }
                  cause = cause.getCause();
               }
               text += e.getMessage();
            } finally {
              try {
                 messageChannel.send(new CheckConnectionResult(receiver, result, text));
              } catch (Exception e) {
                 logger.error(e.getMessage(), e);
              }
            }
      });

   }

   /**
    * Stops receivers first, then the monitoring executors and Quartz, then the UI broadcast and
    * keep-alive pools. It is synchronized like the other stop methods, so two stops cannot
    * interleave.
    */
   private synchronized void stop() {
      System.out.println("----------------service is about to stop " + new Date());
      
      stopReporting();
      stopMonitoring();
      shutdownNow( portBroadcastScheduler );
      shutdownNow(brokerKeepAliveExecuterService);
    }

    /**
     * shutdownNow tries to interrupt running tasks and discards queued ones. Executors that were
     * never created are null and are skipped.
     */
    private synchronized void stopMonitoring() {
        shutdownNow(optionFileExecuterService);
        shutdownNow(getBrokerCommandsExecutorService);
        shutdownNow(licenseFileExecuterService);
        shutdownNow(configurationScheduler);
        shutdownNow(tcpConnectionScheduler);
        shutdownNow(portAttributesScheduler);
        shutdownNow(dataInquiryExecuterService);
        shutdownNow(messagesThreads);
        if(ipResolver != null) {
            ipResolver.shutdown();
        }
        if(scheduler != null) {
            try {
                scheduler.shutdown();
            } catch (SchedulerException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

   /**
    * Workers are marked stopped before the watchdog pool shuts down, so a watchdog run in between
    * does not restart them.
    */
   private synchronized void stopReporting() {
      for (Thread thread : receiverThreads) {
         ReceiverMonitorThread receiverWorker = mapRunnables.get(thread);
         receiverWorker.stop();
       }
         shutdownNow(receiverWatchDog);
         shutdownNow(externalComandsExecuterService);
         shutdownNow(brokerKeepAliveExecuterService);
   }

   private void shutdownNow(ScheduledExecutorService service) {
      if (service != null) {
         service.shutdownNow();
      }
   }

   /**
    * For every license reader of the given port, clears its license files and runs it at once with
    * the given result.
    */
   public void resetPortLicenseFiles(Port p, CommandResult result) {
        
      
      for (LicenseReader licreader : license_readers ) {
          
          if (licreader.getPort().equals(p)) {
              licreader.resetLicenseFiles();
              licreader.runWithResult( result );
          }
      
      }
      
      
      
   }

   /**
    * Resets every option-file cycler whose vendor equals ven.
    */
   public void resetVendorCycler(Port p, Vendor ven) {
      
      
      for (VendorCycler vendorCycler : option_files ) {
          
          if (vendorCycler.getVendor().equals(ven)) {
            vendorCycler.reset();
          }
          
      }
      
           
   }
   
    /**
     * Uses the first server only and warns when more are defined. The keep-alive runs every 60
     * seconds and the broker-command poll every 10 seconds, both starting after 2 seconds, and
     * each is subscribed to receivers first. With no servers, neither is scheduled.
     */
    private void initBrokerKeepAlive(ArrayList<LicenseServer> licenseServers) {
      if (licenseServers.size() > 0 ) {
         if (licenseServers.size() != 1) {
            logger.warn(String.format("Few license servers defined, selecting the first one: [%s]", licenseServers.get(0).getHost()));
         }
         String machineName = machineName();
        BrokerKeepAlive brokerKeepAlive = new BrokerKeepAlive(machineName, brokerVerson);
        brokerKeepAliveExecuterService = schedulerFactory.createScheduler(1, "BrokerKeepAlive");
        observeReceiver(brokerKeepAlive);
        brokerKeepAliveExecuterService.scheduleWithFixedDelay(brokerKeepAlive, 2, 60, TimeUnit.SECONDS);
        GetBrokerCommands getBrokerCommands = new GetBrokerCommands(machineName);
        getBrokerCommandsExecutorService = schedulerFactory.createScheduler(1, "GetBrokerCommands");
        observeReceiver(getBrokerCommands);
        getBrokerCommandsExecutorService.scheduleWithFixedDelay(getBrokerCommands, 2, 10, TimeUnit.SECONDS);
    } else {
         logger.error("No license servers defined, can't run BrokerKeepAlive or GetBrokerCommands");
      }
   }

    /**
     * Subscribes every receiver worker that exists now, plus the recorder singleton; anything
     * observed before the receivers exist misses them.
     */
    private void observeReceiver(Observable observable) {
        synchronized (receiverThreads) {
        for (Thread receiverThread : receiverThreads) {
           ReceiverMonitorThread receiverWorker = mapRunnables.get(receiverThread);
           observable.addObserver(receiverWorker);
        }
        }
        observable.addObserver(Recorder.getInstance());
    }

    /**
     * The pool is created even when TCP monitoring is disabled, in which case nothing is scheduled
     * on it.
     */
    private void scheduleTcpConnectionMonitoring() {
        tcpConnectionScheduler = schedulerFactory.createScheduler(1, "TcpConnectionMonitoring");
        if(config.getTCPMonitoringEnabled()) {
           // A new worker per run reads the current config. Catching exceptions matters because a
           // task that throws from a scheduled executor gets no further runs.
           tcpConnectionScheduler.scheduleAtFixedRate(() -> {
                 try {
                     TcpConnectionWorker worker = new TcpConnectionWorker(config);
                     logger.debug("Starting TcpConnectionWorker to monitor TCP connections.");
                     observeReceiver(worker);
                     worker.run();
                 } catch (Exception ex) {

                    logger.error("Failed to execute TcpConnectionWorker", ex);
                 }
             },0, 5, TimeUnit.MINUTES);
        }
    }

    private void schedulePortAttributesReporting() {
        portAttributesScheduler = schedulerFactory.createScheduler(1, "PortAttributesReporting");
        // Starts after 5 minutes, then runs every 5 minutes over the current composite reader
        // list; the catch keeps the fixed-rate schedule alive.
        portAttributesScheduler.scheduleAtFixedRate(() -> {
            try {
                PortAttributesWorker worker = new PortAttributesWorker(dataInquirySenders);
                observeReceiver(worker);
                worker.run();
            } catch (Exception ex) {
                logger.error("Failed to execute PortAttributesWorker", ex);
            }
        },5, 5, TimeUnit.MINUTES);
    }

    private void scheduleBrokerConfiguration() {
        configurationScheduler = schedulerFactory.createScheduler(1, "BrokerConfiguration");
        // Sends the current configuration to the receivers through sendInfo every 5 minutes, with
        // the first run at once.
        configurationScheduler.scheduleAtFixedRate(() -> {
            try {
               ConfigMessage message =  new ConfigMessage(machineName(), ConfigFile.Instance());

               BrokerMessage configMessage = new BrokerMessage(message);
               logger.debug("MainProgram is about to send broker configuration message to Server ");
               sendInfo(configMessage);
            } catch (Exception ex) {
               logger.error("Failed to sendInfo of broker configuration ", ex);
            }
        },0, 5, TimeUnit.MINUTES);
    }

    /**
     * Returns the host of the first configured server, or LicenseServer's default address when
     * there are none; used for the UI properties, the keep-alive and the configuration messages.
     */
    private String machineName() {
        ArrayList<LicenseServer> servers = config.getServers();
        return servers.size() > 0 ? servers.get(0).getHost() : LicenseServer.getDefaultAddress();
    }

    /**
     * Returns the first cycler matching both the port number and the vendor name, or null when
     * none matches.
     */
    public VendorCycler getVendorCycler(Port port, Vendor vendor) {
        VendorCycler vendorCycler = null;
        for (VendorCycler vc : option_files ) {
            if(vc.getPort().equals(port.getPortNumber()) && vc.getVendor().getVendor().equals(vendor.getVendor())) {
               vendorCycler = vc;
               break;
            }
        }
        return vendorCycler;
    }

    /**
     * Queues the composite reader for one extra run right away on the data-inquiry pool; it serves
     * as the log readers' immediate-run callback.
     */
    public void runImmediately(final CompositeLogLicenseDataReader logReader) {
              logger.info("Schedule composite reader for immediate run: " + logReader);
              dataInquiryExecuterService.schedule(logReader, 0, TimeUnit.SECONDS);
    }

   /**
    * Suspends every receiver worker; continueSending resumes them all and passes the observable
    * and the priority message through.
    */
   public void suspendSending() {
      for (Thread thread: receiverThreads) {
         ReceiverMonitorThread receiver = mapRunnables.get(thread);
         receiver.suspend();
      }
   }

   public void continueSending(Observable o, Object priorityMessage) {
      for (Thread thread: receiverThreads) {
         ReceiverMonitorThread receiver = mapRunnables.get(thread);
         receiver.continueSending(o, priorityMessage);
      }
   }

   /**
    * Stops everything, empties all sender and receiver collections, and reloads the configuration
    * from the same file path. It then starts again in start's order: receivers, senders, IP
    * capture. Buffer conversion, channel listeners and the update check are not repeated.
    */
   public void reconfigure() {
      stopMonitoring();
      stopReporting();
      receiverThreads.clear();
      dataInquirySenders.clear();
      external_commands.clear();
      option_files.clear();
      license_readers.clear();
      mapRunnables.clear();
      // The current file path is read before the reset, so the new instance loads from the same
      // file.
      File brokerXml = ConfigFile.Instance().getFile();
      ConfigFile.reset();
      config = ConfigFile.Instance(brokerXml.getAbsolutePath());

      startReporting();
      startMonitoring();
      startIPCapture();
   }
}
