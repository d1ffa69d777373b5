package org.elvitra.telemator.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@ComponentScan(basePackages = "org.elvitra.telemator.rest.controller")
public class RestConfig {

    @Autowired
    private Environment env;

    @Bean
    public WebMvcConfigurer corsConfigurer() {
        return new WebMvcConfigurer() {
            @Override
            public void addCorsMappings(final CorsRegistry registry) {

                CorsRegistration reg = null;
                final String allowedOrigins = env.getProperty("cors.allowedOrigins");
                if(allowedOrigins != null) {
                    reg = registry.addMapping("/telemator/**");
                    for (final String url : allowedOrigins.split(",")) {
                        reg.allowedOrigins(url.trim());
                    }
                }

                final String allowedMethods = env.getProperty("cors.allowedMethods");
                if(allowedMethods != null) {
                    if(reg == null) {
                        reg = registry.addMapping("/telemator/**");
                    }
                    for (final String method : allowedMethods.split(",")) {
                        reg.allowedMethods(method.trim());
                    }
                }

                final String allowedHeaders = env.getProperty("cors.allowedHeaders");
                if(allowedHeaders != null) {
                    if(reg == null) {
                        reg = registry.addMapping("/telemator/**");
                    }
                    for (final String header : allowedHeaders.split(",")) {
                        reg.allowedHeaders(header.trim());
                    }
                }

                final String exposedHeaders = env.getProperty("cors.exposedHeaders");
                if(exposedHeaders != null) {
                    if(reg == null) {
                        reg = registry.addMapping("/telemator/**");
                    }
                    for (final String header : exposedHeaders.split(",")) {
                        reg.exposedHeaders(header.trim());
                    }
                }

            }
        };
    }

    @Bean
    MappingJackson2HttpMessageConverter createMessageConverter(final ObjectMapper mapper) {

        final MappingJackson2HttpMessageConverter messageConverter = new MappingJackson2HttpMessageConverter();
        // Uses the ObjectMapper bean from the core configuration, the same instance the service
        // receives.
        messageConverter.setObjectMapper(mapper);

        return messageConverter;
    }

    // Make paths case-insensitive for REST calls
    @Bean
    public PathMatcher pathMatcher() {

        // Also handed to the request-mapping handler mapping by the post-processor below.
        return new CaseInsensitivePathMatcher();
    }

    /**
     * The default {@link AntPathMatcher} with case-insensitive resource paths.
     */
    static final class CaseInsensitivePathMatcher extends AntPathMatcher {
        @Override
        protected boolean doMatch(final String pattern, final String path, final boolean fullMatch, final Map<String, String> uriTemplateVariables) {
            // Both sides are lowercased, so "/Telemator/Circuits/AbC" matches
            // "/telemator/circuits/{id}". Extracted template variables come out lowercased too, so
            // id becomes "abc".
            return super.doMatch(pattern.toLowerCase(), path.toLowerCase(), fullMatch, uriTemplateVariables);
        }
    }

    @Bean
    public ForwardedHeaderFilter forwardedHeaderFilter() {

        // Rewrites the request's scheme, host and port from Forwarded and X-Forwarded-* headers,
        // so URLs built behind a proxy point at the public address.
        return new ForwardedHeaderFilter();
    }

    @Bean
    public BeanPostProcessor beanPostProcessor() {

        return new BeanPostProcessor() {

            @Override
            public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {

                // Only the MVC handler mapping with this exact bean name is changed. The change
                // happens before initialization, so its mappings are registered with the
                // case-insensitive matcher.
                if (bean instanceof RequestMappingHandlerMapping &&
                        "requestMappingHandlerMapping".equals(beanName)) {
                    ((RequestMappingHandlerMapping) bean).setPathMatcher(pathMatcher());
                }
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {

                // Nothing to do after initialization; every bean is returned unchanged.
                return bean;
            }
        };
    }



}
