package com.example.component;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Test fixture: a bean whose field dependency no bean provides.
 */
@Service
public class AuditService {
    @Autowired
    private AuditClient client;

    public String audit(Long id) {
        return "audited " + id + ":" + client.send(id);
    }

    /** The dependency with no implementation in the app. */
    public interface AuditClient {
        boolean send(Long id);
    }
}
