/*
 * Turns JSON snapshots of exceptions back into live Throwable objects for Jackson, registering one
 * deserializer that Jackson receives for every Throwable subtype. The deserializer reads the whole
 * node tree, and buildThrowable then recurses through cause and suppressed entries. For each node
 * it loads the named class and tries a fixed sequence of constructors, falling back to Unsafe
 * allocation and finally to a SnapshotException. After construction it forces message and cause
 * into Throwable's private fields when the constructor left them empty, copies extra JSON keys
 * into matching fields, and replaces the stack trace and suppressed list from the snapshot. Extra
 * keys that fit no field travel along as a suppressed SnapshotAdditionalFieldsException, and most
 * reflection failures are caught locally, moving on to the next fallback or skipping that step.
 */
package io.meldetro.replay.utils.simple_module;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.meldetro.replay.utils.JsonConvert;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThrowableDeserializerModule extends SimpleModule {

    public ThrowableDeserializerModule() {
        super("throwable-compact-deserializer");
    }

    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);

        // Deserializers.Base answers null to every lookup by default; only the bean lookup is
        // overridden, and returning null for non-Throwable types lets Jackson use its other
        // deserializers.
        context.addDeserializers(new Deserializers.Base() {
            @Override
            public JsonDeserializer<?> findBeanDeserializer(
                    JavaType type,
                    DeserializationConfig config,
                    BeanDescription beanDesc
            ) {
                Class<?> raw = type.getRawClass();
                if (Throwable.class.isAssignableFrom(raw)) {
                    // A new deserializer is created per lookup and captures the class loader
                    // current at that moment.
                    return new CompactThrowableDeserializer(getClassLoader());
                }
                return null;
            }
        });
    }

    private static ClassLoader getClassLoader() {
        // Prefers the calling thread's context loader so application exception classes resolve;
        // falls back to the loader of this module when no context loader is set.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ThrowableDeserializerModule.class.getClassLoader();
    }

    /**
     * Holds no state but the class loader; the per-call node memo is passed through the methods,
     * so one instance can serve repeated deserialize calls.
     */
    private static final class CompactThrowableDeserializer extends JsonDeserializer<Throwable> {

        /**
         * Nodes at depth 0 through 50 are built normally; a node at depth 51 becomes a DepthLimit
         * SnapshotException with no cause, which also ends any longer chain.
         */
        private static final int MAX_DEPTH_GUARD = 50;

        /**
         * Null when the Unsafe singleton cannot be read; each Unsafe path checks for this and
         * either falls back or gives up.
         */
        private static final sun.misc.Unsafe UNSAFE = getUnsafe();

        private static sun.misc.Unsafe getUnsafe() {
            try {
                Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                return (sun.misc.Unsafe) f.get(null);
            } catch (Throwable ignore) {
                return null;
            }
        }

        /**
         * Keys that describe the throwable's structure; extractAdditionalFieldsFromRoot skips
         * them, so only the remaining keys count as extra fields.
         */
        private static final Set<String> KNOWN_KEYS = new HashSet<>(Arrays.asList(
                "@class",
                "exceptionType",
                "message",
                "cause",
                "stackTrace",
                "suppressed",
                "causeInfo",
                "localizedMessage"
        ));

        /**
         * Loader passed to Class.forName when resolving exception type names.
         */
        private final ClassLoader classLoader;

        private CompactThrowableDeserializer(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        @Override
        public Throwable deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the complete value into a tree first, because the type name and the cause must
            // be known before any object can be built, and JSON key order is not fixed.
            JsonNode root = p.getCodec().readTree(p);
            // A fresh identity memo per top-level call, shared by every recursive build beneath
            // it.
            IdentityHashMap<JsonNode, Throwable> nodeMemo = new IdentityHashMap<>();
            return buildThrowable(root, 0, nodeMemo);
        }

        /**
         * Recursive step; depth counts cause and suppressed nesting from the root at 0.
         */
        private Throwable buildThrowable(JsonNode node, int depth, IdentityHashMap<JsonNode, Throwable> nodeMemo) {
            // A missing or JSON null node yields null, which callers treat as no cause or drop as
            // a suppressed entry.
            if (node == null || node.isNull()) return null;

            if (depth > MAX_DEPTH_GUARD) {
                return new SnapshotException("DepthLimit", "Throwable depth limit reached", null, Collections.emptyMap());
            }

            if (node.isTextual()) {
                // A plain string such as "cause": "timeout" becomes a CauseString
                // SnapshotException whose message is that text.
                return new SnapshotException("CauseString", node.asText(), null, Collections.emptyMap());
            }

            if (!node.isObject()) {
                // Numbers, booleans and arrays keep their JSON text as the message of a BadNode
                // SnapshotException.
                return new SnapshotException("BadNode", String.valueOf(node), null, Collections.emptyMap());
            }

            // Cycle / shared reference protection
            Throwable memo = nodeMemo.get(node);
            // Matched by node identity, not content, so two equal-looking JSON objects still
            // produce separate throwables; only the very same node object returns the cached
            // instance.
            if (memo != null) return memo;

            // Type name precedence is exceptionType, then @class, then RuntimeException; a
            // non-text value counts as missing.
            String typeName = text(node, "exceptionType");
            if (typeName == null) typeName = text(node, "@class");
            if (typeName == null) typeName = "java.lang.RuntimeException";

            // A missing or non-text message becomes an empty string rather than null.
            String message = optText(node, "message", "");

            // Build cause
            Throwable cause = null;
            JsonNode causeNode = node.get("cause");
            if (causeNode != null && !causeNode.isNull()) {
                // The cause is built before the current exception so it can be handed to a
                // (String, Throwable) constructor; it sits one level deeper for the depth guard.
                cause = buildThrowable(causeNode, depth + 1, nodeMemo);
            }

            // Collect additionalFields (flat extras + fallback parse)
            Map<String, Object> additionalFields = extractAdditionalFieldsFromRoot(node);

            // If message looks like service-call error -> extract url and put into additionalFields (for instantiation fallback)
            String urlFromMsg = tryExtractUrlFromMessage(message);
            // Only when the snapshot has no urlText key of its own; an explicit urlText in the
            // JSON wins over the parsed one.
            boolean urlTextFromMsg = urlFromMsg != null && !additionalFields.containsKey("urlText");
            if (urlTextFromMsg) {
                // Copied first because extractAdditionalFieldsFromRoot may return the immutable
                // Collections.emptyMap().
                additionalFields = new LinkedHashMap<>(additionalFields);
                additionalFields.put("urlText", urlFromMsg);
            }

            // Instantiate exception
            Throwable ex = instantiateThrowable(typeName, message, cause, additionalFields);

            // Memoize early (cycles)
            nodeMemo.put(node, ex);

            // --- APPLY REQUIREMENTS: message/cause + stackTrace + suppressed always ---
            // If ctor didn't set message, force it (this also covers "message always set")
            if (!isBlank(message) && ex.getMessage() == null) {
                // Goes through the detailMessage field because Throwable has no message setter; a
                // blank snapshot message leaves a null message alone.
                setThrowableMessageField(ex, message);
            }

            // If ctor didn't set cause and we have a cause node, force set via field/initCause
            if (cause != null && ex.getCause() == null) {
                // Written to the cause field directly rather than via initCause, because a
                // constructor that fixed the cause to null makes initCause throw.
                setThrowableCauseField(ex, cause);
            }

            // Apply additionalFields onto the final instance (mutate fields), and isolate mismatches into suppressed
            // NOTE: for fallback SnapshotException we never try to mutate fields (it will be unknown)
            if (!(ex instanceof SnapshotException) && !additionalFields.isEmpty()) {
                // Holds the entries that found no writable, type-compatible field.
                Map<String, Object> leftovers = applyAdditionalFieldsIfPossible(ex, additionalFields);
                // urlText taken from the message is no snapshot field: no field to take it is no mismatch
                if (urlTextFromMsg) leftovers.remove("urlText");
                if (!leftovers.isEmpty()) {
                    // Unmatched extras stay reachable through getSuppressed() on the rebuilt
                    // exception.
                    safeAddSuppressed(ex, new SnapshotAdditionalFieldsException(typeName, leftovers));
                }
            }

            // Apply extracted URL into "url" field if URI and field is empty
            if (!(ex instanceof SnapshotException) && urlFromMsg != null) {
                // Runs after the additional fields, so a url field already filled from the
                // snapshot is left as it is.
                tryApplyUrlFieldFromText(ex, urlFromMsg);
            }

            // Restore stack trace (always from snapshot, if present)
            applyStackTrace(ex, node.get("stackTrace"));

            // Restore suppressed (always from snapshot, if present)
            applySuppressed(ex, node.get("suppressed"), depth, nodeMemo);

            // The result is either an instance of the snapshot's type or a SnapshotException
            // carrying the original type name.
            return ex;
        }

        /**
         * Tries constructors from most to least informative, so the result keeps as much of
         * message and cause as the class allows; each step returns its first success.
         */
        private Throwable instantiateThrowable(String typeName, String message, Throwable cause, Map<String, Object> additionalFields) {
            Class<?> raw;
            try {
                // Loads without running static initializers yet; any failure, including a missing
                // class or a linkage error, falls back to SnapshotException.
                raw = Class.forName(typeName, false, classLoader);
            } catch (Throwable ignore) {
                // Missing deps / wrong loader -> safe fallback
                return new SnapshotException(typeName, message, cause, additionalFields);
            }

            // Names of non-Throwable classes and abstract exception classes cannot be instantiated
            // as the result, so both fall back here.
            if (!Throwable.class.isAssignableFrom(raw) || Modifier.isAbstract(raw.getModifiers())) {
                return new SnapshotException(typeName, message, cause, additionalFields);
            }

            @SuppressWarnings("unchecked")
            Class<? extends Throwable> cls = (Class<? extends Throwable>) raw;

            // 1) (String, Throwable)
            if (cause != null) {
                // Many JDK exceptions, java.io.IOException among them, declare this pair, which
                // sets message and cause in one step.
                Throwable t = tryCtor(cls, new Class<?>[]{String.class, Throwable.class}, new Object[]{message, cause});
                if (t != null) return t;
            }

            // 2) (String)
            {
                Throwable t = tryCtor(cls, new Class<?>[]{String.class}, new Object[]{message});
                if (t != null) {
                    // The cause is attached afterwards; safeInitCause only does so while the cause
                    // is still unset.
                    if (cause != null) safeInitCause(t, cause);
                    return t;
                }
            }

            // 3) (Throwable)
            if (cause != null) {
                Throwable t = tryCtor(cls, new Class<?>[]{Throwable.class}, new Object[]{cause});
                if (t != null) {
                    // the ctor set message to cause.toString(): the snapshot message wins
                    if (!isBlank(message)) setThrowableMessageField(t, message);
                    return t;
                }
            }

            // 4) ()
            {
                Throwable t = tryCtor(cls, new Class<?>[0], new Object[0]);
                if (t != null) {
                    // If message/cause require it, force them
                    if (message != null) setThrowableMessageField(t, message);
                    if (cause != null) safeInitCause(t, cause);
                    return t;
                }
            }

            // 5) (Object)
            if (message != null) {
                // Some classes take the message as Object, for example AssertionError(Object);
                // only an exact Object parameter matches here.
                Throwable t = tryCtor(cls, new Class<?>[]{Object.class}, new Object[]{message});
                if (t != null) {
                    if (cause != null) safeInitCause(t, cause);
                    return t;
                }
            }

            // 6) Unsafe allocation (no constructor)
            {
                // Reached only when none of the exact signatures above exists or every one of them
                // threw.
                Throwable t = tryUnsafeAllocation(cls, message, cause);
                if (t != null) return t;
            }

            // 7) Final safe fallback (never throw during deserialize)
            return new SnapshotException(typeName, message, cause, additionalFields);
        }

        /**
         * Matches parameter types exactly, so a (String, Exception) constructor does not match the
         * (String, Throwable) signature. Declared constructors of any visibility are tried first,
         * then public ones; any failure, including a constructor that throws, returns null so the
         * caller moves on.
         */
        private Throwable tryCtor(Class<? extends Throwable> cls, Class<?>[] sig, Object[] args) {
            try {
                Constructor<? extends Throwable> c = cls.getDeclaredConstructor(sig);
                makeAccessible(c);
                try {
                    return c.newInstance(args);
                } catch (InvocationTargetException ite) {
                    // constructor threw, try other candidates
                    return null;
                } catch (Throwable ignore) {
                    return null;
                }
            } catch (NoSuchMethodException ignore) {
                // not declared exactly, try public ctor
                try {
                    Constructor<? extends Throwable> c = cls.getConstructor(sig);
                    makeAccessible(c);
                    try {
                        return c.newInstance(args);
                    } catch (InvocationTargetException ite) {
                        return null;
                    } catch (Throwable ignore2) {
                        return null;
                    }
                } catch (Throwable ignore2) {
                    return null;
                }
            } catch (Throwable ignore) {
                return null;
            }
        }

        private Throwable tryAnyCompatibleConstructor(Class<? extends Throwable> cls, String message, Throwable cause) {
            try {
                Constructor<?>[] ctors = cls.getDeclaredConstructors();

                for (Constructor<?> ctor : ctors) {
                    Class<?>[] pt = ctor.getParameterTypes();
                    Object[] args = new Object[pt.length];

                    boolean ok = true;
                    for (int i = 0; i < pt.length; i++) {
                        Class<?> p = pt[i];

                        if (p == String.class && message != null && args[i] == null) {
                            args[i] = message;
                        } else if (Throwable.class.isAssignableFrom(p) && cause != null && args[i] == null) {
                            args[i] = cause;
                        } else if (p == Object.class && message != null && args[i] == null) {
                            args[i] = message;
                        } else if (p.isPrimitive()) {
                            if (p == boolean.class) args[i] = false;
                            else if (p == int.class) args[i] = 0;
                            else if (p == long.class) args[i] = 0L;
                            else if (p == double.class) args[i] = 0d;
                            else if (p == float.class) args[i] = 0f;
                            else if (p == short.class) args[i] = (short) 0;
                            else if (p == byte.class) args[i] = (byte) 0;
                            else if (p == char.class) args[i] = (char) 0;
                            else {
                                ok = false;
                                break;
                            }
                        } else {
                            // reference parameter that cannot be inferred
                            ok = false;
                            break;
                        }
                    }

                    if (!ok) continue;

                    try {
                        makeAccessible(ctor);
                        Throwable t = (Throwable) ctor.newInstance(args);
                        if (message != null && !message.equals(t.getMessage())) {
                            setThrowableMessageField(t, message);
                        }
                        if (cause != null && t.getCause() == null) {
                            safeInitCause(t, cause);
                        }
                        return t;
                    } catch (Throwable ignore) {
                        // continue
                    }
                }
            } catch (Throwable ignore) {
                // ignore
            }
            return null;
        }

        /**
         * Creates the object without running any constructor, so subclass fields keep their
         * default values (null, 0, false); only Throwable's own state is repaired afterwards.
         */
        private Throwable tryUnsafeAllocation(Class<? extends Throwable> cls, String message, Throwable cause) {
            if (UNSAFE == null) return null;
            try {
                Throwable t = (Throwable) UNSAFE.allocateInstance(cls);
                // no constructor ran: give Throwable the state its field initializers give (a settable
                // stack trace, a suppressed list, cause == this for "no cause")
                setFieldValueBestEffort(Throwable.class.getDeclaredField("stackTrace"), t, new StackTraceElement[0]);
                setFieldValueBestEffort(Throwable.class.getDeclaredField("suppressedExceptions"), t, new ArrayList<Throwable>());
                // best-effort set message/cause
                if (!isBlank(message)) setThrowableMessageField(t, message);
                setThrowableCauseField(t, cause != null ? cause : t);
                return t;
            } catch (Throwable ignore) {
                return null;
            }
        }

        /**
         * The direct field write has none of initCause's checks, so it also works where the cause
         * was already fixed to null.
         */
        private void setThrowableCauseField(Throwable t, Throwable cause) {
            try {
                Field f = Throwable.class.getDeclaredField("cause");
                setFieldValueBestEffort(f, t, cause);
            } catch (Throwable ignore) {
                // fallback to initCause
                safeInitCause(t, cause);
            }
        }

        /**
         * Writes the private detailMessage field; if access is blocked and Unsafe is unavailable,
         * the message stays as it was.
         */
        private void setThrowableMessageField(Throwable t, String message) {
            if (message == null) return;
            try {
                Field f = Throwable.class.getDeclaredField("detailMessage");
                setFieldValueBestEffort(f, t, message);
            } catch (Throwable ignore) {
                // last resort: nothing
            }
        }

        /**
         * Tries reflection first; if that fails, for example on module access or a final field, it
         * writes through Unsafe at the field's offset. Static fields are refused, and the Unsafe
         * write does no type check, so callers convert values to the field type beforehand.
         */
        private void setFieldValueBestEffort(Field field, Object target, Object value)
                throws Exception {
            try {
                makeAccessible(field);
                field.set(target, value);
                return;
            } catch (Throwable ignore) {
                // try Unsafe
                if (UNSAFE == null || Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalAccessException("Cannot set field: " + field.getName());
                }
                long off = UNSAFE.objectFieldOffset(field);
                Class<?> ft = field.getType();
                // Reference fields take the value as given.
                if (!ft.isPrimitive()) {
                    UNSAFE.putObject(target, off, value);
                    return;
                }
                // primitives
                if (ft == int.class) UNSAFE.putInt(target, off, ((Number) value).intValue());
                else if (ft == long.class) UNSAFE.putLong(target, off, ((Number) value).longValue());
                else if (ft == boolean.class) UNSAFE.putBoolean(target, off, (Boolean) value);
                else if (ft == double.class) UNSAFE.putDouble(target, off, ((Number) value).doubleValue());
                else if (ft == float.class) UNSAFE.putFloat(target, off, ((Number) value).floatValue());
                else if (ft == short.class) UNSAFE.putShort(target, off, ((Number) value).shortValue());
                else if (ft == byte.class) UNSAFE.putByte(target, off, ((Number) value).byteValue());
                else if (ft == char.class) UNSAFE.putChar(target, off, (value instanceof Character) ? (Character) value : String.valueOf(value).charAt(0));
                else {
                    throw new IllegalArgumentException("Unsupported primitive: " + ft);
                }
            }
        }

        private void safeInitCause(Throwable target, Throwable cause) {
            try {
                // initCause throws when the cause was already set, including to null by a
                // constructor, and when a throwable would become its own cause; the guard avoids
                // the second case and the catch absorbs the first.
                if (target.getCause() == null && cause != target) {
                    target.initCause(cause);
                }
            } catch (Throwable ignore) {
                // ignore
            }
        }

        private void tryApplyUrlFieldFromText(Throwable ex, String urlText) {
            try {
                // Only a field named url, on the class or its superclasses up to Throwable, is
                // considered, and only while it is still null; types other than java.net.URI are
                // left alone.
                Field f = findFieldStopAtThrowable(ex.getClass(), "url");
                if (f == null) return;

                makeAccessible(f);
                Object cur = null;
                try {
                    // A failed read leaves cur null, so the write is still attempted.
                    cur = f.get(ex);
                } catch (Throwable ignore) {
                }
                if (cur != null) return;

                // If field is URI, convert by java reflection without hard dependency
                if ("java.net.URI".equals(f.getType().getName())) {
                    Object uri = convertToUri(urlText);
                    if (uri != null) setFieldValueBestEffort(f, ex, uri);
                }
            } catch (Throwable ignore) {
            }
        }

        /**
         * URI.create throws on malformed input such as a string with spaces; that returns null and
         * nothing is written.
         */
        private Object convertToUri(String s) {
            try {
                Class<?> uriCls = Class.forName("java.net.URI");
                Method create = uriCls.getMethod("create", String.class);
                return create.invoke(null, s);
            } catch (Throwable ignore) {
                return null;
            }
        }

        /**
         * Copies every non-structural, non-null key into an ordered map with scalars converted:
         * {"status":401,"code":"X","retry":true} gives status as Integer 401, code as "X" and
         * retry as Boolean true. Integers too large for long, and objects or arrays without a
         * recognised type shape, are kept as their JSON text.
         */
        private Map<String, Object> extractAdditionalFieldsFromRoot(JsonNode node) {
            if (node == null || node.isNull() || !node.isObject()) return Collections.emptyMap();

            Map<String, Object> map = new LinkedHashMap<>();
            ObjectNode obj = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                String k = e.getKey();
                if (KNOWN_KEYS.contains(k)) continue;

                JsonNode v = e.getValue();
                if (v == null || v.isNull()) continue;

                Object val;
                if (v.isTextual()) val = v.asText();
                else if (v.isBoolean()) val = v.asBoolean();
                else if (v.isInt()) val = v.asInt();
                else if (v.isLong()) val = v.asLong();
                else if (v.isDouble() || v.isFloat() || v.isBigDecimal()) val = v.asDouble();
                else {
                    // typed value like ["string", 401] (Pair) or {"@class": ...}
                    Object typed = tryDeserializeAdditionalField(v);
                    val = typed != null ? typed : v.toString();
                }
                map.put(k, val);
            }
            return map.isEmpty() ? Collections.emptyMap() : map;
        }

        private Object tryDeserializeAdditionalField(JsonNode v) {
            if (v == null || v.isNull()) return null;

            boolean looksTypedObject = v.isObject() && v.has("@class");
            boolean looksTypedArray = v.isArray() && v.size() == 2 && v.get(0).isTextual();

            if (!looksTypedObject && !looksTypedArray) {
                return null;
            }

            try {
                String json = v.toString();
                return JsonConvert.objectFromJsonWithType(json);
            } catch (Exception ignore) {
                return null;
            }
        }

        /**
         * For each extra, finds a same-named field and writes it, converting through convertSimple
         * when the value is not already of the field's type. Example: status=401 as an Integer
         * fails isInstance on an int field, since int.class accepts no object, and is converted by
         * parsing "401"; a double 401.0 fails to parse and becomes a leftover.
         */
        private Map<String, Object> applyAdditionalFieldsIfPossible(Throwable ex, Map<String, Object> fields) {
            if (ex == null || fields == null || fields.isEmpty()) return Collections.emptyMap();

            Map<String, Object> leftovers = new LinkedHashMap<>();
            Class<?> cls = ex.getClass();

            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String name = e.getKey();
                Object value = e.getValue();
                if (value == null) continue;

                Field f = findFieldStopAtThrowable(cls, name);
                if (f == null) {
                    leftovers.put(name, value);
                    continue;
                }

                int mod = f.getModifiers();
                // Static and transient fields are not written; their values are reported as
                // leftovers.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                    leftovers.put(name, value);
                    continue;
                }

                Class<?> fieldType = f.getType();
                Object converted;
                if (fieldType.isInstance(value)) {
                    converted = value;
                } else {
                    converted = convertSimple(value, fieldType);
                    if (converted == null) {
                        leftovers.put(name, value);
                        continue;
                    }
                }

                try {
                    setFieldValueBestEffort(f, ex, converted);
                } catch (Throwable ignore) {
                    // if cannot set -> put to suppressed unknown fields
                    leftovers.put(name, value);
                }
            }

            return leftovers.isEmpty() ? Collections.emptyMap() : leftovers;
        }

        /**
         * Searches the class and its superclasses, Throwable included but never Object;
         * getDeclaredField sees private fields, so a subclass field hides a same-named field
         * higher up.
         */
        private Field findFieldStopAtThrowable(Class<?> cls, String name) {
            Class<?> c = cls;
            while (c != null) {
                try {
                    return c.getDeclaredField(name);
                } catch (NoSuchFieldException ignore) {
                    if (c == Throwable.class) return null;
                    c = c.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Returns null for anything it cannot convert, which the caller turns into a leftover.
         * Booleans parse leniently: any text other than "true", in any case, gives false. Enums
         * need the exact constant name, and numbers parse the text form.
         */
        private Object convertSimple(Object value, Class<?> targetType) {
            try {
                if (targetType == String.class) return String.valueOf(value);

                if (targetType == boolean.class || targetType == Boolean.class) {
                    if (value instanceof Boolean) return value;
                    return Boolean.parseBoolean(String.valueOf(value));
                }

                if (targetType.isEnum()) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Enum> en = (Class<? extends Enum>) targetType;
                    return Enum.valueOf(en, String.valueOf(value));
                }

                String s = String.valueOf(value);

                if (targetType == int.class || targetType == Integer.class) return Integer.parseInt(s);
                if (targetType == long.class || targetType == Long.class) return Long.parseLong(s);
                if (targetType == double.class || targetType == Double.class) return Double.parseDouble(s);
                if (targetType == float.class || targetType == Float.class) return Float.parseFloat(s);
                if (targetType == short.class || targetType == Short.class) return Short.parseShort(s);
                if (targetType == byte.class || targetType == Byte.class) return Byte.parseByte(s);

                if ("java.net.URI".equals(targetType.getName())) return convertToUri(s);

                return null;
            } catch (Throwable ignore) {
                return null;
            }
        }

        /**
         * Runs after construction because each constructor records the stack of this
         * deserialization call, which the snapshot frames must replace. Entries with an info key,
         * null entries and frames lacking class or method are skipped; a missing or non-integer
         * line becomes -1. If no frame survives, the trace from construction stays.
         */
        private void applyStackTrace(Throwable ex, JsonNode stackTraceNode) {
            if (stackTraceNode == null || !stackTraceNode.isArray()) return;

            List<StackTraceElement> elements = new ArrayList<>();
            for (JsonNode it : stackTraceNode) {
                if (it == null || it.isNull()) continue;
                if (it.has("info")) continue;

                String cls = optText(it, "class", null);
                String method = optText(it, "method", null);
                String file = optText(it, "file", null);
                int line = -1;
                JsonNode ln = it.get("line");
                if (ln != null && ln.canConvertToInt()) line = ln.asInt();

                if (cls == null || method == null) continue;
                elements.add(new StackTraceElement(cls, method, file, line));
            }

            if (!elements.isEmpty()) {
                try {
                    ex.setStackTrace(elements.toArray(new StackTraceElement[0]));
                } catch (Throwable ignore) {
                }
            }
        }

        /**
         * Each entry is built one level deeper with the same memo; a null entry yields null and is
         * dropped by safeAddSuppressed.
         */
        private void applySuppressed(Throwable ex, JsonNode suppressedNode, int depth, IdentityHashMap<JsonNode, Throwable> nodeMemo) {
            if (suppressedNode == null || !suppressedNode.isArray()) return;
            for (JsonNode it : suppressedNode) {
                try {
                    Throwable sup = buildThrowable(it, depth + 1, nodeMemo);
                    safeAddSuppressed(ex, sup);
                } catch (Throwable ignore) {
                    // ignore suppressed failures
                }
            }
        }

        private void safeAddSuppressed(Throwable ex, Throwable sup) {
            if (ex == null || sup == null) return;
            // addSuppressed throws on self-suppression, so that case is skipped here, and the
            // catch absorbs any other refusal.
            if (sup == ex) return;
            try {
                ex.addSuppressed(sup);
            } catch (Throwable ignore) {
                // ignore
            }
        }

        /**
         * Returns text only for string nodes, so a numeric message such as 5 counts as absent.
         */
        private static String text(JsonNode node, String field) {
            if (node == null) return null;
            JsonNode v = node.get(field);
            return (v != null && v.isTextual()) ? v.asText() : null;
        }

        private static String optText(JsonNode node, String field, String def) {
            String v = text(node, field);
            return v != null ? v : def;
        }

        /**
         * Null and whitespace-only strings such as "  " count as blank.
         */
        private static boolean isBlank(String s) {
            if (s == null) return true;
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) return false;
            }
            return true;
        }

        // --- Java 8 compatible accessibility ---
        private static void makeAccessible(AccessibleObject ao) {
            // trySetAccessible is looked up by reflection so the class also runs on Java 8. When
            // it returns false, setAccessible(true) is tried and its failure swallowed, leaving
            // the caller's own get, set or newInstance to fail.
            try {
                // Java 9+ has trySetAccessible, but Java 8 has setAccessible(true) only
                try {
                    Method m = AccessibleObject.class.getMethod("trySetAccessible");
                    Object r = m.invoke(ao);
                    if (r instanceof Boolean && ((Boolean) r)) return;
                } catch (Throwable ignore) {
                }

                ao.setAccessible(true);
            } catch (Throwable ignore) {
                // ignore
            }
        }

        // Extract URL from a service-call error message like:
        // "Ошибка вызова сервиса: http://..., код:401"
        private static String tryExtractUrlFromMessage(String msg) {
            if (isBlank(msg)) return null;
            String prefix = "Ошибка вызова сервиса:";
            // The prefix may appear anywhere in the message, so wrapped messages with text before
            // it still match.
            int i = msg.indexOf(prefix);
            if (i < 0) return null;
            String tail = msg.substring(i + prefix.length()).trim();
            // tail is like "http://...., код:401" or "http://... , код:401"
            int j = tail.indexOf(", код:");
            if (j > 0) tail = tail.substring(0, j).trim();
            // in case no such marker, tail may still be whole from prefix to end
            return isBlank(tail) ? null : tail;
        }
    }

    /**
     * Fallback result when a type cannot be loaded or built; it keeps the snapshot's type name and
     * extra fields, since buildThrowable never writes fields onto it.
     */
    public static final class SnapshotException extends RuntimeException {
        private final String originalType;
        private final Map<String, Object> additionalFields;

        public SnapshotException(String originalType, String message, Throwable cause, Map<String, Object> additionalFields) {
            super(message, cause);
            this.originalType = originalType;
            // Copied into an unmodifiable map so later changes to the caller's map do not show
            // through.
            this.additionalFields = additionalFields == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(additionalFields));
        }

        public String getOriginalType() {
            return originalType;
        }

        public Map<String, Object> getAdditionalFields() {
            return additionalFields;
        }
    }

    /**
     * Carries the extras that matched no field of the rebuilt exception, which receives it as a
     * suppressed exception; ownerType names the snapshot's type.
     */
    public static final class SnapshotAdditionalFieldsException extends RuntimeException {
        private final String ownerType;
        private final Map<String, Object> fields;

        public SnapshotAdditionalFieldsException(String ownerType, Map<String, Object> fields) {
            super("additionalFields for " + ownerType);
            this.ownerType = ownerType;
            this.fields = fields == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }

        public String getOwnerType() {
            return ownerType;
        }

        public Map<String, Object> getFields() {
            return fields;
        }
    }
}
