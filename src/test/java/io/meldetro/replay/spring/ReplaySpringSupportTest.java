/*
 * Two independent checks. The first registers ReplayAuthPrincipalInitializer into a bare
 * GenericApplicationContext, takes the filter from its FilterRegistrationBean and requires that
 * the chain's exception comes out as the very same object. The second asks RepositoryStubFactory
 * for a stub of a RestTemplate subclass.
 */
package io.meldetro.replay.spring;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.RestTemplate;

/**
 * The replay's SecurityContext filter passes on what the rest of the chain throws, and a missing
 * RestTemplate subclass dependency gets an instance of that subclass.
 */
class ReplaySpringSupportTest {

    @Test
    void securityContextFilterRethrowsChainError() {
        GenericApplicationContext ctx = new GenericApplicationContext();
        // Runs before refresh() so its registrations are part of the refreshed context.
        new ReplayAuthPrincipalInitializer().initialize(ctx);
        ctx.refresh();
        // getBean by type needs exactly one FilterRegistrationBean in this context.
        Filter filter = ctx.getBean(FilterRegistrationBean.class).getFilter();
        ServletException error = new ServletException("handler failed");
        // assertSame: the same instance, not wrapped in another exception.
        assertSame(error, assertThrows(ServletException.class, () -> filter.doFilter(
                new MockHttpServletRequest(), new MockHttpServletResponse(), (req, res) -> {
                    throw error;
                })));
        ctx.close();
    }

    @Test
    void restTemplateSubclassStub() {
        QuoteTemplate stub = RepositoryStubFactory.createMockOrSpy(QuoteTemplate.class);
        // The exact class, not a generated subclass of it.
        assertSame(QuoteTemplate.class, stub.getClass());
    }

    static class QuoteTemplate extends RestTemplate {
    }
}
