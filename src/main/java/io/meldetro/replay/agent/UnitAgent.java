/*
 * Attaches a Byte Buddy agent to the running JVM and installs the replay hooks in a fixed order. A
 * flag makes repeat calls do nothing. Each hook set is built on its own AgentBuilder and installed
 * on the same Instrumentation.
 */
package io.meldetro.replay.agent;

import io.meldetro.replay.agent.outgoing.NowRandomSpyCache;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.Map;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.loading.ClassInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the in-process Byte Buddy agent once per JVM: NowRandomSpyCache goes into the bootstrap
 * class loader, and the RANDOM, Feign and RestTemplate replay hooks are installed.
 */
public final class UnitAgent {
    private static final Logger log = LoggerFactory.getLogger(UnitAgent.class);

    /**
     * This flag is read and written only inside the synchronized initAgent, so the class lock
     * guards it.
     */
    private static boolean installed;

    private UnitAgent() {}

    /**
     * Called before every UNIT and COMPONENT test; only the first call installs anything.
     */
    public static synchronized void initAgent() {
        if (installed) {
            return;
        }
        Instrumentation instrumentation = ByteBuddyAgent.install();
        // This step must run before ByteBuddyAgentNowRandom.install, which looks the class up in
        // the bootstrap loader and throws IllegalStateException if it is absent.
        injectIntoBootstrap(instrumentation, NowRandomSpyCache.class);
        ByteBuddyAgentNowRandom.install(instrumentation);
        ByteBuddyAgentFeignRequestWeb.init(new AgentBuilder.Default()).installOn(instrumentation);
        ByteBuddyAgentRestTemplateWeb.init(new AgentBuilder.Default()).installOn(instrumentation);
        // The flag is set only after every step returns, so an exception leaves it false and the
        // next call runs all the steps again.
        installed = true;
        log.info("Replay agent installed");
    }

    private static void injectIntoBootstrap(Instrumentation instrumentation, Class<?> type) {
        try {
            File folder = Files.createTempDirectory("meldetro-replay-bootstrap").toFile();
            folder.deleteOnExit();
            ClassInjector.UsingInstrumentation
                    .of(folder, ClassInjector.UsingInstrumentation.Target.BOOTSTRAP, instrumentation)
                    .inject(Map.of(TypeDescription.ForLoadedType.of(type), ClassFileLocator.ForClassLoader.read(type)));
        } catch (IOException e) {
            // An I/O failure here stops initAgent before any hook is installed.
            throw new IllegalStateException("Cannot put " + type.getName() + " into the bootstrap class loader", e);
        }
    }
}
