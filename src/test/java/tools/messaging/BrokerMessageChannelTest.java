/*
 * The message channel between the processes of this host: the configurator stand-in's CheckConnection and
 * DumpThreads are answered by the broker, and a second broker instance shows up in the first one's
 * /api/instances.
 */
package tools.messaging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

class BrokerMessageChannelTest {

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    private static Process second;

    @AfterAll
    static void stop() {
        Broker.stopAll();
        if (second != null) {
            second.destroyForcibly();
        }
    }

    @Test
    void configuratorIsAnsweredAndOtherInstancesAreListed() throws Exception {
        Path work = Broker.workDir();
        int port = Broker.startReceiver(work).port();
        int uiPort = Broker.freePort();
        Broker.start("<BrokerConfiguration><webUIPort>" + uiPort + "</webUIPort><webUIEnabled>true</webUIEnabled>"
                + "<Receivers><Receiver entryId=\"r1\" isActive=\"true\"><Saas wsdlLocation=\"http://127.0.0.1:" + port + "\"/></Receiver></Receivers>"
                + "<LicenseServers><LicenseServer host=\"localhost\">"
                + Broker.port(27000, "FLEXlm", "", Broker.command("data_inquiry", "PERIODIC", 1, "echo lmstat output"))
                + "</LicenseServer></LicenseServers></BrokerConfiguration>");

        assertTrue(configurator(work, "check-connection", "broker.xml", "0")
                .contains("CheckConnectionResult SUCCESS for http://127.0.0.1:" + port));
        assertTrue(configurator(work, "dump-threads").contains("\"RECEIVER-_http://127.0.0.1:" + port + "\""));

        Path secondWork = Files.createDirectories(work.resolve("second"));
        int secondUiPort = Broker.freePort();
        Files.copy(work.resolve("config.properties"), secondWork.resolve("config.properties"));
        Files.write(secondWork.resolve("broker.xml"), ("<BrokerConfiguration><webUIPort>" + secondUiPort
                + "</webUIPort><webUIEnabled>true</webUIEnabled></BrokerConfiguration>").getBytes(StandardCharsets.UTF_8));
        second = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "project.MainProgram", "start", "broker.xml")
                .directory(secondWork.toFile()).redirectErrorStream(true).redirectOutput(work.resolve("second.log").toFile()).start();

        HttpClient http = HttpClient.newHttpClient();
        String token = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + uiPort + "/api/new-token")).build(),
                HttpResponse.BodyHandlers.ofString()).body().trim();
        HttpRequest instances = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + uiPort + "/api/instances"))
                .header("Authorization", "Bearer " + token).build();
        Broker.await(Duration.ofSeconds(60), () -> {
            try {
                return http.send(instances, HttpResponse.BodyHandlers.ofString()).body().contains("\"" + secondUiPort + "\":");
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the configurator stand-in with the given command and returns what it printed. */
    private static String configurator(Path work, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Dwait=5", Broker.ROOT.resolve("stubs/configurator/Configurator.java").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
