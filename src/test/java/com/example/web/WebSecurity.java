/*
 * Registers the app's security filter chain: requests to /orders/mine need a user authenticated
 * through HTTP Basic, and all other requests pass without one.
 */
package com.example.web;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Test fixture: the application's own security chain; only /orders/mine needs a signed-in user.
 */
@Configuration
@EnableWebSecurity
public class WebSecurity {

    @Bean
    SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // With CSRF off, POST and DELETE calls need no token. anyRequest must come after the
        // specific matcher, because Spring Security refuses matchers declared after it.
        return http.csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(auth -> auth.requestMatchers("/orders/mine").authenticated()
                        .anyRequest().permitAll())
                .httpBasic(Customizer.withDefaults())
                .build();
    }
}
