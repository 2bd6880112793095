package com.example.component;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Test fixture: validated settings, bound at every start; the validation API is on the classpath
 * without a provider.
 */
@Component
@Lazy(false)
@Validated
@ConfigurationProperties("audit")
public class AuditProperties {
}
