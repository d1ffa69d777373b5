/*
 * Wires the core beans: one ObjectMapper built with Spring's Jackson builder, a Telemator chosen
 * by operating system, and a service that receives both. On Windows the COM-backed Telemator is
 * built from the database location and the keep-alive time. Elsewhere the in-memory one is used,
 * and both properties go unused.
 */
package org.elvitra.telemator.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.elvitra.telemator.core.repository.ComTelemator;
import org.elvitra.telemator.core.repository.MockTelemator;
import org.elvitra.telemator.core.repository.Telemator;
import org.elvitra.telemator.core.services.DefaultTelematorService;
import org.elvitra.telemator.core.services.TelematorService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
public class CoreConfig {

    @Value("${database.location}")
    private String databaseLocation;

    /**
     * Idle time in milliseconds before the COM object is closed; it is 10000 when the property is
     * not set.
     */
    @Value("${database.keepAliveMillisec: 10000}")
    private long keepAliveMillisec;


    @Bean
    public TelematorService createService(final Telemator telemator, final ObjectMapper mapper) {
        return new DefaultTelematorService(telemator, mapper);
    }

    @Bean
    public Telemator createTelemator() {
        // True when os.name, lowercased, contains "win", so "Windows Server" selects the COM
        // variant.
        if (isWindows()) {
            return new ComTelemator(getDatabaseLocation(), getDatabaseKeepAliveTime());
        }

        return new MockTelemator();
    }

    @Bean
    public ObjectMapper createObjectMapper() {
        return Jackson2ObjectMapperBuilder.json()
                .build();
    }



    private long getDatabaseKeepAliveTime() {
        return keepAliveMillisec;
    }

    private String getDatabaseLocation() {
        if (databaseLocation == null) {
            return null;
        }

        // A relative location is resolved against the process working directory, so "data/db" run
        // from "/srv" becomes "/srv/data/db"; a null location stays null.
        final Path path = Paths.get(databaseLocation);
        if (path.isAbsolute()) {
            return path.toString();
        }

        return path.toAbsolutePath().toString();
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

}
