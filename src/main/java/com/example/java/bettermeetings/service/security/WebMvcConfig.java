/*
 * Registers the authentication interceptor with Spring MVC. The component scan of this package
 * supplies the AuthHandlerInterceptor bean, and with no path patterns given, the interceptor runs
 * on every handled request.
 */
package com.example.java.bettermeetings.service.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@ComponentScan("com.example.java.bettermeetings.service.security")
public class WebMvcConfig extends WebMvcConfigurerAdapter {

    @Autowired
    AuthHandlerInterceptor authHandlerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(authHandlerInterceptor);
    }
}
