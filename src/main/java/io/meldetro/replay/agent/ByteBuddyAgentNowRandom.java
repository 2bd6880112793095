package io.meldetro.replay.agent;

import io.meldetro.replay.agent.outgoing.NowRandomSpyCache;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Installs the RANDOM replay hooks on the JDK: UUID.randomUUID, now() of the java.time classes and
 * the next* methods of Random, ThreadLocalRandom and SplittableRandom (with the RandomGenerator
 * defaults they inherit) return the recorded values of NowRandomSpyCache while they are loaded.
 */
public final class ByteBuddyAgentNowRandom {

    private ByteBuddyAgentNowRandom() {}

    /**
     * Retransforms the already loaded JDK classes. Needs NowRandomSpyCache in the bootstrap class
     * loader, since the advice is inlined into java.base.
     */
    static void install(Instrumentation instrumentation) {
        Class<?> bootstrapCache;
        try {
            bootstrapCache = Class.forName(NowRandomSpyCache.class.getName(), false, null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("NowRandomSpyCache is not in the bootstrap class loader", e);
        }
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .ignore(ElementMatchers.none())
                .assureReadEdgeTo(instrumentation, bootstrapCache)
                .type(ElementMatchers.namedOneOf("java.util.UUID", "java.time.Instant", "java.time.LocalDate",
                        "java.time.LocalTime", "java.time.LocalDateTime", "java.time.ZonedDateTime",
                        "java.time.OffsetDateTime", "java.util.Random", "java.util.concurrent.ThreadLocalRandom",
                        "java.util.SplittableRandom", "java.util.random.RandomGenerator"))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> builder
                        .visit(Advice.to(ReplayAdvice.class).on(ElementMatchers.named("randomUUID")
                                .or(ElementMatchers.named("now").and(ElementMatchers.takesNoArguments()))
                                .or(ElementMatchers.namedOneOf("nextInt", "nextLong", "nextDouble",
                                        "nextGaussian", "nextBoolean", "nextFloat")))))
                .installOn(instrumentation);
    }

    /** Inlined into the JDK methods: JDK types and the bootstrap NowRandomSpyCache only. */
    public static class ReplayAdvice {

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static Object enter(@Advice.This(optional = true) Object self, @Advice.Origin("#t") String type,
                                   @Advice.Origin("#m") String method, @Advice.Origin("#r") String returnType) {
            // one volatile read when nothing is loaded
            return NowRandomSpyCache.RANDOM_REPLAY_TRACES == null
                    ? null : NowRandomSpyCache.replay(self, type, method, returnType);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter Object recorded,
                                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object returned) {
            if (recorded != null) {
                returned = recorded;
            }
        }
    }
}
