package com.example.web;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Test fixture: the application a COMPONENT WEB replay boots on its embedded server.
 */
@SpringBootApplication
public class WebApp {
}
