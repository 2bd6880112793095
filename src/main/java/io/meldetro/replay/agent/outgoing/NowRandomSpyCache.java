package io.meldetro.replay.agent.outgoing;

import java.util.List;

/**
 * Recorded RANDOM values for the replay. UnitAgent puts this class into the bootstrap class loader,
 * so it may use JDK types only.
 *
 * <p>Each entry is {placeClassName, placeMethod, className, method, parsedValue, order}.
 */
public final class NowRandomSpyCache {
    public static volatile List<Object[]> RANDOM_REPLAY_TRACES;

    /** Callers whose calls never take a recorded value: the library itself and logging. */
    private static final String[] SKIPPED_CALLERS = {"io.meldetro.replay.", "org.slf4j.", "ch.qos.logback.",
            "org.apache.logging.", "org.apache.commons.logging.", "java.util.logging.",
            // a hooked method called from another hooked method (nextGaussian -> nextDouble)
            "java.time.", "java.util.UUID", "java.util.Random", "java.util.random.", "java.util.SplittableRandom",
            "java.util.concurrent.ThreadLocalRandom", "jdk.internal.util.random."};
    private static final String[] JDK = {"java.", "javax.", "jdk.", "sun.", "com.sun."};

    /** The list the used flags belong to; another list in RANDOM_REPLAY_TRACES starts a new session. */
    private static List<Object[]> sessionTraces;
    private static boolean[] used;

    private NowRandomSpyCache() {}

    public static synchronized void clearRandomReplaySession() {
        sessionTraces = null;
        used = null;
    }

    /**
     * Called by the hook at the start of a hooked JDK method. Returns the recorded value of the
     * unused entry with the lowest order that matches the call, converted to the return type, or
     * null to let the real method run.
     */
    public static synchronized Object replay(Object self, String type, String method, String returnType) {
        List<Object[]> traces = RANDOM_REPLAY_TRACES;
        if (traces == null) {
            return null;
        }
        if (traces != sessionTraces) {
            sessionTraces = traces;
            used = new boolean[traces.size()];
        }
        // [0] is this method, [1] the hooked method
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (!calledByApplication(stack)) {
            return null;
        }
        String className = self != null ? self.getClass().getName() : type;
        int next = -1;
        Object value = null;
        for (int i = 0; i < traces.size(); i++) {
            Object[] entry = traces.get(i);
            if (used[i] || !className.equals(entry[2]) || !method.equals(entry[3])
                    || !placeOnStack(stack, (String) entry[0], (String) entry[1])
                    || (next >= 0 && order(entry[5]) >= order(traces.get(next)[5]))) {
                continue;
            }
            Object converted = convert(entry[4], returnType);
            if (converted != null) {
                next = i;
                value = converted;
            }
        }
        if (next >= 0) {
            used[next] = true;
        }
        return value;
    }

    /** The first caller outside the JDK decides; logging, the library and nested hooked calls don't count. */
    private static boolean calledByApplication(StackTraceElement[] stack) {
        for (int i = 2; i < stack.length; i++) {
            String caller = stack[i].getClassName();
            if (startsWithAny(caller, SKIPPED_CALLERS)) {
                return false;
            }
            if (!startsWithAny(caller, JDK)) {
                return true;
            }
        }
        return false;
    }

    private static boolean placeOnStack(StackTraceElement[] stack, String placeClassName, String placeMethod) {
        if (placeClassName == null || placeClassName.isEmpty()) {
            return true;
        }
        for (int i = 2; i < stack.length; i++) {
            if (placeClassName.equals(stack[i].getClassName())
                    && (placeMethod == null || placeMethod.isEmpty() || placeMethod.equals(stack[i].getMethodName()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithAny(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static long order(Object order) {
        return order instanceof Number n ? n.longValue() : Long.MAX_VALUE;
    }

    /** The recorded value as the hooked method's return type, or null when it does not fit. */
    private static Object convert(Object value, String returnType) {
        if (value instanceof Number n) {
            switch (returnType) {
                case "int": return n.intValue();
                case "long": return n.longValue();
                case "float": return n.floatValue();
                case "double": return n.doubleValue();
                default: return null;
            }
        }
        if (value instanceof Boolean) {
            return "boolean".equals(returnType) ? value : null;
        }
        return value != null && value.getClass().getName().equals(returnType) ? value : null;
    }
}
