package org.elvitra.telemator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.DispatcherServlet;

@SpringBootApplication
public class Application {

    public static void main(final String[] args) {
        // Command-line arguments are passed through, so options such as "--server.port=9090" can
        // override configuration properties.
        SpringApplication.run(Application.class, args);
    }

    /**
     * Maps the DispatcherServlet to "/*", so the path info holds the whole request path.
     */
    @Bean
    public DispatcherServletRegistrationBean dispatcherServletRegistration(final DispatcherServlet dispatcherServlet) {
        return new DispatcherServletRegistrationBean(dispatcherServlet, "/*");
    }
}
