package com.example.component;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Test fixture: the application a COMPONENT / INTEGRATION replay boots.
 */
@SpringBootApplication
public class ComponentApp {
}
