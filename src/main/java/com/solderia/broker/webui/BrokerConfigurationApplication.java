/*
 * Boots the Spring web application for the Broker configuration UI and sets up its shared
 * infrastructure: field-only JSON mapping, Swagger docs for all handlers, the UIInterceptor on
 * every MVC request, renamed error attributes and an optional TLS setup. The TLS parts share
 * sslEnabled, serverPort and serverAddress. The Tomcat customizer runs while the server is built
 * and may fill serverAddress with the local canonical host name. The ready-event listener runs
 * later, so the HTTP-to-HTTPS redirect it builds uses that resolved name.
 */
package com.solderia.broker.webui;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solderia.broker.webui.security.UIInterceptor;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.catalina.connector.Connector;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.net.TLSClientHelloExtractor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableSwagger2
public class BrokerConfigurationApplication {
    private static final Logger logger = LoggerFactory.getLogger(BrokerConfigurationApplication.class);
    public static void main(String[] args) {
        SpringApplication.run(BrokerConfigurationApplication.class, args);
    }

    /**
     * Defaults to false when the property is absent, which turns off both the redirect message and
     * the extra connector.
     */
    @Value("${server.ssl.enabled:false}")
    boolean sslEnabled;

    @Value("${server.port}")
    int serverPort;

    /**
     * Empty when not configured; with SSL enabled the web server customizer replaces a blank value
     * with the local host's canonical name before the ready event reads it.
     */
    @Value("${server.address:}")
    String serverAddress;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // On the first start, copy the bundled template to the actual properties file
        if (!Files.exists(Paths.get("application.properties")) && !Files.exists(Paths.get("application.yaml"))) {
            // Runs only when neither application.properties nor application.yaml exists in the
            // working directory, so an existing configuration is never overwritten by the
            // template.
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream("application.properties"))){
                // The name is resolved relative to this class's package, so ssl.properties must
                // sit beside this class on the classpath.
                IOUtils.copy(getClass().getResourceAsStream("ssl.properties"), output);
            } catch (IOException e) {
                // A failed copy is only logged; startup continues without the properties file.
                logger.error(e.getMessage(), e);
            }
        }
        // Set up a redirect message for HTTP requests
        if(sslEnabled){
            TLSClientHelloExtractor.USE_TLS_RESPONSE = ("HTTP/1.1 302 \r\nContent-Type: text/plain;charset=UTF-8\r\nLocation: https://" + serverAddress + ":" + serverPort + "\r\nConnection: close\r\n\r\nBad Request\r\nThis combination of host and port requires TLS.\r\nPlease access this URL with HTTPS scheme.\r\n").getBytes(StandardCharsets.UTF_8);
        }
    }
    /**
     * Called by Spring with the shared ObjectMapper. The DTOs here keep private fields and have
     * few getters, so they serialize and bind only because FIELD is opened to ANY visibility after
     * every accessor is switched off.
     */
    @Autowired(required = true)
    public void configureJackson(ObjectMapper mapper){
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // This makes Jackson ignore getters and setters and use fields only.
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    @Bean
    public Docket api() {
        // Documents every request handler on every path, showing DeferredResult return types as
        // the type they wrap.
        return new Docket(DocumentationType.SWAGGER_2)
                .genericModelSubstitutes(DeferredResult.class)
                .select()
                .apis(RequestHandlerSelectors.any())
                .paths(PathSelectors.any())
                .build();
    }

    @Bean
    public WebMvcConfigurer webMvcConfigurer() {
        return new WebMvcConfigurer() {
            public void addInterceptors(InterceptorRegistry registry) {
                // Inside this configuration class the call returns the uiInterceptor bean rather
                // than a new instance, so one interceptor serves all MVC paths.
                registry.addInterceptor(uiInterceptor());
            }
        };
    }

    @Bean
    public ErrorAttributes errorAttributes() {
        return new DefaultErrorAttributes() {

            @Override
            public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
                // The parent map is changed in place: message is removed and its value moved to
                // ErrorMessage, which is null when the options leave the message out.
                Map<String, Object> errorAttributes = super.getErrorAttributes(webRequest, options);
                // Expose the message under the "ErrorMessage" key
                errorAttributes.put("ErrorMessage", errorAttributes.remove("message"));
                return errorAttributes;
            }
        };
    }

    @Bean
    public UIInterceptor uiInterceptor(){
        return new UIInterceptor();
    }

    /**
     * With SSL enabled, binds the server to the local host when no address is configured and adds a plain
     * connector on the same port, bound to the loopback interface.
     */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> webServerFactoryCustomizer() {
        // Runs while the embedded Tomcat is created, before the ready event. Binding the main
        // connector to one address instead of all interfaces is what lets the extra connector use
        // the same port on 127.0.0.1.
        return factory -> {
            if(sslEnabled){
                if(StringUtils.isBlank(serverAddress)){
                    try {
                        InetAddress localHost = InetAddress.getLocalHost();
                        serverAddress = localHost.getCanonicalHostName();
                        factory.setAddress(localHost);
                    } catch (UnknownHostException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
                // A new Connector defaults to plain HTTP/1.1 without SSL, so local clients reach
                // the UI over HTTP while the main connector serves HTTPS.
                Connector connector = new Connector();
                connector.setPort(serverPort);
                connector.setProperty("address", "127.0.0.1");
                factory.addAdditionalTomcatConnectors(connector);
            }
        };
    }
}
