/*
 * Turns a JSON list of recorded call parameters into argument values and classes, picks a matching
 * Method on a target class, and reshapes the values so a reflective call can accept them.
 * materializeArgs sorts the entries by parameter index and returns three parallel arrays.
 * findMethod takes those classes and values and tries four searches in turn: an exact lookup,
 * scored matching over public methods, a varargs search, and scored matching over declared methods
 * up the superclass chain. convertArgsForVarargs packs trailing values or a collection into the
 * varargs array. convertArgsToMethodTypes converts collections, enum names, strings and Optional
 * wrappers per parameter, but only when the value count equals the parameter count. A null entry
 * in the class array marks an unknown type, which the searches match leniently against the value;
 * the class holds no state.
 */
package io.meldetro.replay.utils;

import io.meldetro.core.dto.ParamMethod;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.util.ReflectionUtils;

/**
 * Материализация аргументов и определение целевого {@link Method} для заданного класса.
 */
public final class InvocationMaterializer {

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private InvocationMaterializer() {}

    /**
     * Результат материализации аргументов: значения, классы параметров и исходные строки типов.
     */
    public record MaterializedArgs(Object[] args, Class<?>[] argTypes, String[] argTypeNames) {}

    /**
     * Десериализует JSON аргументов вызова в значения и классы параметров.
     *
     * @param entrypointArgsJson JSON-представление аргументов (список {@link io.meldetro.core.dto.ParamMethod})
     * @return массивы значений, классов параметров и исходных строк типов
     */
    public static MaterializedArgs materializeArgs(String entrypointArgsJson) {
        // Null or blank JSON yields zero-length arrays rather than null, so callers can index and
        // measure the result without checks; an empty parsed list below does the same.
        if (entrypointArgsJson == null || entrypointArgsJson.isBlank()) {
            return new MaterializedArgs(new Object[0], new Class<?>[0], new String[0]);
        }
        // The cast is unchecked, so element types are not verified here; an element that is not a
        // ParamMethod only fails, with ClassCastException, when the sort below reads its index.
        var dtos = (List<ParamMethod>) JsonConvert.objectFromJsonWithType(entrypointArgsJson);
        if (dtos == null || dtos.isEmpty()) {
            return new MaterializedArgs(new Object[0], new Class<?>[0], new String[0]);
        }
        // Sorting puts each entry at its parameter position whatever the JSON order, e.g. indices
        // 1,0 become 0,1. It sorts the returned list in place, so that list must be mutable. Gaps
        // and duplicate indices are not checked, so indices 0 and 2 still give a two-element call.
        dtos.sort(Comparator.comparingInt(ParamMethod::getParIndex));

        var args = new Object[dtos.size()];
        var types = new Class<?>[dtos.size()];
        var typeNames = new String[dtos.size()];
        // The context loader is tried first for every name; resolveClass falls back to this
        // class's own loader when a name is not found.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        for (int i = 0; i < dtos.size(); i++) {
            var dto = dtos.get(i);
            String rawTypeName = dto.getParamType();
            // A sentinel type name marks an explicit null argument: both the class and the value
            // become null, whatever the entry's value holds, so the method searches treat the slot
            // as an unknown type.
            boolean isNullArg = isNullTypeSentinel(rawTypeName);
            String typeName = isNullArg ? null : normalizeTypeName(rawTypeName);
            // typeNames keeps the trimmed raw text, generics included, e.g.
            // "java.util.List<java.lang.String>", while types gets the erased List class; for a
            // sentinel it keeps the sentinel text.
            typeNames[i] = rawTypeName == null ? null : rawTypeName.trim();
            // A name that cannot be loaded gives a null class but the value is still kept, so the
            // lenient searches can match that slot by the value's runtime class.
            types[i] = isNullArg ? null : resolveClass(typeName, cl);
            args[i] = isNullArg ? null : dto.getVal();
        }
        return new MaterializedArgs(args, types, typeNames);
    }

    /**
     * Находит метод по имени и типам/значениям аргументов с учётом varargs и наследования.
     *
     * @param clazz       класс, в котором искать метод
     * @param methodName  имя метода для поиска
     * @param argTypes    типы аргументов (элементы могут быть null)
     * @param args        фактические значения аргументов
     * @return найденный и сделанный доступным {@link Method}
     * @throws IllegalStateException если подходящий метод не найден
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] argTypes, Object[] args) {
        // A null class array is treated as a call with no arguments.
        Class<?>[] safeTypes = argTypes == null ? new Class<?>[0] : argTypes;
        Method m = null;
        // The exact lookup needs every class to be known. Null slots are left to the lenient
        // searches, which treat them as wildcards checked against the value.
        if (!containsNull(safeTypes)) {
            m = ReflectionUtils.findMethod(clazz, methodName, safeTypes);
        }
        if (m == null) {
            // The scored search sees public methods only, inherited ones included, and skips
            // varargs methods.
            m = findMethodLenient(clazz, methodName, args, safeTypes);
        }
        // The varargs search reads args by position, so it only runs when there is an args array.
        if (m == null && args != null) {
            m = findMethodWithVarargs(clazz, methodName, args, safeTypes);
        }
        if (m == null) {
            // This last search reaches private and protected methods of the class and its
            // superclasses, which getMethods does not return.
            m = findMethodInDeclared(clazz, methodName, args, safeTypes);
        }
        if (m == null) {
            throw new IllegalStateException("Method not found: " + methodName + " on " + clazz + " for arg types " + Arrays.toString(safeTypes));
        }
        // Methods found by the declared-method searches may be private, so access is opened before
        // the method is returned for invocation.
        ReflectionUtils.makeAccessible(m);
        return m;
    }

    /**
     * Пытается привести значения аргументов к ожидаемым типам параметров метода.
     *
     * @param method найденный метод
     * @param args   фактические значения аргументов
     * @return массив аргументов, приведённых к типам параметров метода
     */
    public static Object[] convertArgsToMethodTypes(Method method, Object[] args) {
        // Returns the same array instance whenever nothing is converted, including when there is
        // no method or no arguments.
        if (method == null || args == null) {
            return args;
        }

        Class<?>[] paramTypes = method.getParameterTypes();
        java.lang.reflect.Type[] genericParamTypes = method.getGenericParameterTypes();
        // A count mismatch, such as a varargs call whose loose values are not yet packed, passes
        // the array through with no conversion at all.
        if (args.length != paramTypes.length) {
            return args;
        }

        // Converted values go into a new array, so the caller's array is left untouched.
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // The generic type carries the element type of an Optional parameter; when the generic
            // and erased arrays differ in length, the erased class is used instead.
            java.lang.reflect.Type g = genericParamTypes != null && genericParamTypes.length == paramTypes.length
                    ? genericParamTypes[i]
                    : paramTypes[i];
            converted[i] = convertArgToType(args[i], paramTypes[i], g);
        }
        return converted;
    }

    /** Главная идея: Если тип аргумента это коллекция , мы конвертируем в нужную .
     * Если тип это enum то мы находим по строке для ENUM "JERSEY" если такое есть то сетим
     */
    private static Object convertArgToType(Object arg, Class<?> targetType) {
        // A null value stays null for every target type, primitives included.
        if (arg == null) {
            return null;
        }
        
        // Если уже правильный тип, возвращаем как есть
        if (targetType.isInstance(arg)) {
            // An existing instance of the target is returned as is, so a LinkedHashSet passed to a
            // Set parameter is not copied.
            return arg;
        }
        
        // Конвертация коллекций (List -> Set, ArrayList -> various Collection implementations)
        if (Collection.class.isAssignableFrom(targetType) && arg instanceof Collection<?> sourceCol) {
            // Пытаемся создать правильную коллекцию (LinkedHashSet/ArrayList, если их принимает
            // тип параметра, потом интерфейсы, потом конкретный класс через его конструктор)
            if (Set.class.isAssignableFrom(targetType) && targetType.isAssignableFrom(LinkedHashSet.class)) {
                // Example: a JSON list [a, b, a] for a Set<String> parameter becomes a
                // LinkedHashSet [a, b], keeping first-seen order and dropping the duplicate. A
                // HashSet parameter also gets a LinkedHashSet, since it is a subclass.
                return new LinkedHashSet<>(sourceCol);
            }
            if (List.class.isAssignableFrom(targetType) && targetType.isAssignableFrom(ArrayList.class)) {
                return new ArrayList<>(sourceCol);
            }
            if (targetType.isInterface()) {
                return new ArrayList<>(sourceCol);
            }
            // For a concrete collection class, its no-argument constructor is used, e.g. a TreeSet
            // parameter receives a new TreeSet filled from the list. Any exception while creating
            // or filling it falls back to an ArrayList.
            try {
                @SuppressWarnings("unchecked")
                Collection<Object> created = (Collection<Object>) targetType.getDeclaredConstructor().newInstance();
                created.addAll(sourceCol);
                return created;
            } catch (Exception ignored) {
                return new ArrayList<>(sourceCol);
            }
        }
        
        // Конвертация enum из строки
        if (targetType.isEnum() && arg instanceof String) {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> enumClass = (Class<? extends Enum>) targetType;
            try {
                // The exact constant name is tried first, then a case-insensitive match: given a
                // constant JERSEY, "Jersey" fails valueOf and is matched in the loop.
                return Enum.valueOf(enumClass, (String) arg);
            } catch (IllegalArgumentException e) {
                // Пытаемся найти по имени (case-insensitive)
                String argStr = (String) arg;
                for (Enum<?> enumConstant : enumClass.getEnumConstants()) {
                    if (enumConstant.name().equalsIgnoreCase(argStr)) {
                        return enumConstant;
                    }
                }
                // When no constant matches, the lookup failure is rethrown with the enum type in
                // the message and the original exception as cause.
                throw new IllegalArgumentException("Cannot convert string '" + arg + "' to enum " + targetType.getName(), e);
            }
        }
        
        // Конвертация строк в примитивы, обёртки, UUID и URI
        if (arg instanceof String str) {
            // Only String values are parsed. Malformed numbers throw NumberFormatException, which
            // propagates. parseBoolean never throws and gives false for anything but "true" in any
            // letter case, e.g. "yes" becomes false.
            if (targetType == Boolean.class || targetType == boolean.class) {
                return Boolean.parseBoolean(str);
            }
            if (targetType == Integer.class || targetType == int.class) {
                return Integer.parseInt(str);
            }
            if (targetType == Long.class || targetType == long.class) {
                return Long.parseLong(str);
            }
            if (targetType == Double.class || targetType == double.class) {
                return Double.parseDouble(str);
            }
            if (targetType == Float.class || targetType == float.class) {
                return Float.parseFloat(str);
            }
            if (targetType == Short.class || targetType == short.class) {
                return Short.parseShort(str);
            }
            if (targetType == Byte.class || targetType == byte.class) {
                return Byte.parseByte(str);
            }
            if (targetType == Character.class || targetType == char.class) {
                // A char target needs exactly one character; "" and "ab" both throw.
                if (str.length() == 1) {
                    return str.charAt(0);
                }
                throw new IllegalArgumentException("Cannot convert string to char: " + str);
            }
            if (targetType == java.util.UUID.class) {
                try {
                    // Text that is not a UUID is rethrown with the offending string in the
                    // message.
                    return java.util.UUID.fromString(str);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Cannot convert string to UUID: " + str, e);
                }
            }
            if (targetType == java.net.URI.class) {
                try {
                    // URI.create throws IllegalArgumentException on syntax errors, which is
                    // rewrapped with the input text.
                    return java.net.URI.create(str);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Cannot convert string to URI: " + str, e);
                }
            }
        }
        
        // Если тип Object, возвращаем как есть
        if (targetType == Object.class && !arg.getClass().isPrimitive()) {
            return arg;
        }
        
        // Если типы совместимы (через isAssignableFrom), возвращаем как есть
        if (targetType.isAssignableFrom(arg.getClass())) {
            // Values that no earlier rule converts end here and are returned unchanged, e.g. an
            // Integer for a long parameter, leaving the reflective call to accept or reject them.
            return arg;
        }
        
        // Для остальных случаев возвращаем как есть и позволяем reflection попытаться конвертировать
        return arg;
    }

    /**
     * Adds Optional handling on top of the erased-class rules; every other target type goes
     * straight to the two-argument overload.
     */
    private static Object convertArgToType(Object arg, Class<?> targetType, java.lang.reflect.Type genericTargetType) {
        // Optional<T> специальная обработка: сохраняем/создаём Optional, но конвертируем внутреннее значение в T
        if (targetType == java.util.Optional.class) {
            // A null value for an Optional parameter becomes Optional.empty(), so such a parameter
            // never receives null.
            if (arg == null) {
                return java.util.Optional.empty();
            }
            if (arg instanceof java.util.Optional<?> o) {
                // An existing Optional is passed through without converting its contents.
                return o;
            }
            Class<?> innerClass = null;
            java.lang.reflect.Type innerType = null;
            // The inner class is known only when the single type argument is a plain class.
            // Optional<?> or Optional<List<String>> leave it null, and the value is then wrapped
            // unchanged.
            if (genericTargetType instanceof java.lang.reflect.ParameterizedType pt) {
                java.lang.reflect.Type[] argsTypes = pt.getActualTypeArguments();
                if (argsTypes != null && argsTypes.length == 1) {
                    innerType = argsTypes[0];
                    if (innerType instanceof Class<?> c) {
                        innerClass = c;
                    }
                }
            }
            Object innerVal = arg;
            if (innerClass != null && innerVal != null && !innerClass.isInstance(innerVal)) {
                try {
                    // The JsonConvert mapper is tried first, e.g. for a map of fields and a bean
                    // class. Its failures are swallowed so the string and collection rules below
                    // still get a chance.
                    innerVal = JsonConvert.mapper.convertValue(innerVal, innerClass);
                } catch (Exception ignored) {}
            }
            if (innerClass != null) {
                // The erased-class rules then run on the inner value, e.g. a String to UUID when
                // the mapper left it as text.
                innerVal = convertArgToType(innerVal, innerClass);
            }
            // ofNullable turns a null produced by the conversion into an empty Optional.
            return java.util.Optional.ofNullable(innerVal);
        }
        // Используем существующую конвертацию по erased-классу
        return convertArgToType(arg, targetType);
    }

    /**
     * Конвертирует аргументы для varargs методов.
     * Если последний аргумент — List или Collection, он конвертируется в массив T[].
     * 
     * Например, для метода `void test(String... names)`:
     * - Если аргументы: [Collection<Object>]
     * - Конвертирует в: [String[]]
     * 
     * Если метод не является varargs, возвращает аргументы как есть.
     */
    public static Object[] convertArgsForVarargs(Method method, Object[] args) {
        // Only varargs methods are reshaped. Everything else returns the same array instance.
        if (method == null || !method.isVarArgs() || args == null) {
            return args;
        }
        
        Class<?>[] paramTypes = method.getParameterTypes();
        // lastParamIndex also equals the number of fixed parameters before the varargs one.
        int lastParamIndex = paramTypes.length - 1;
        
        // Если аргументов меньше чем параметров (кроме varargs), возвращаем как есть
        if (args.length < lastParamIndex) {
            // With fewer values than fixed parameters, e.g. one value for (String a, String b,
            // int... xs), nothing is packed.
            return args;
        }
        
        // Получаем тип последнего параметра (varargs)
        Class<?> lastParamType = paramTypes[lastParamIndex];
        // A method flagged as varargs always ends in an array parameter, so this guard only
        // protects the component lookup below.
        if (!lastParamType.isArray()) {
            // Не varargs, возвращаем как есть
            return args;
        }
        
        // Если последний аргумент — коллекция, конвертируем её в массив
        if (args.length == paramTypes.length) {
            // With exactly one value per parameter, a collection in the last slot is taken as the
            // whole varargs list.
            Object lastArg = args[lastParamIndex];
            if (lastArg instanceof List) {
                // Конвертируем List<T> в массив T[]
                List<?> list = (List<?>) lastArg;
                Class<?> componentType = lastParamType.getComponentType();
                // Array.set unboxes into primitive arrays, so a List [1, 2] of Integers becomes
                // int[]{1, 2}; an element of the wrong type makes Array.set throw
                // IllegalArgumentException.
                Object array = Array.newInstance(componentType, list.size());
                for (int i = 0; i < list.size(); i++) {
                    Array.set(array, i, list.get(i));
                }
                // Создаём новый массив аргументов
                Object[] newArgs = Arrays.copyOf(args, args.length);
                // The copy keeps the caller's array unchanged while only the last slot is
                // replaced.
                newArgs[lastParamIndex] = array;
                return newArgs;
            } else if (lastArg instanceof Collection) {
                // Конвертируем Collection<T> в массив T[]
                Collection<?> col = (Collection<?>) lastArg;
                Class<?> componentType = lastParamType.getComponentType();
                Object array = Array.newInstance(componentType, col.size());
                int i = 0;
                // Elements go into the array in the collection's iteration order, which for a
                // HashSet is unspecified.
                for (Object o : col) {
                    Array.set(array, i++, o);
                }
                // Создаём новый массив аргументов
                Object[] newArgs = Arrays.copyOf(args, args.length);
                newArgs[lastParamIndex] = array;
                return newArgs;
            }
        }
        
        // Loose values after the fixed parameters (none, one or several, not already an array)
        // are packed into T[] the same way.
        if (args.length != paramTypes.length
                || (args[lastParamIndex] != null && !lastParamType.isInstance(args[lastParamIndex]))) {
            // Example for f(String a, int... xs): values ["a", 1, 2, 3] give an int array of
            // length 3 holding 1, 2, 3, and copyOf to two slots yields ["a", int[]{1, 2, 3}].
            // Values ["a"] give a zero-length array in a new second slot.
            Object array = Array.newInstance(lastParamType.getComponentType(), args.length - lastParamIndex);
            for (int i = lastParamIndex; i < args.length; i++) {
                Array.set(array, i - lastParamIndex, args[i]);
            }
            // copyOf to the parameter count drops the loose values past the varargs slot, or adds
            // that slot when it was missing, before the array is stored there.
            Object[] newArgs = Arrays.copyOf(args, paramTypes.length);
            newArgs[lastParamIndex] = array;
            return newArgs;
        }
        // Equal counts with a null or already-array last value are passed through, so a null
        // reaches the method as a null varargs array.
        return args;
    }

    private static boolean containsNull(Class<?>[] types) {
        // A null array counts as containing no nulls.
        if (types == null) return false;
        for (Class<?> t : types) {
            if (t == null) return true;
        }
        return false;
    }

    private static Method findMethodLenient(Class<?> clazz, String methodName, Object[] args, Class<?>[] argTypes) {
        // Because value and class counts must match, a call with classes but no value array finds
        // nothing here.
        Object[] safeArgs = args == null ? new Object[0] : args;
        Class<?>[] safeTypes = argTypes == null ? new Class<?>[0] : argTypes;

        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        // getMethods returns public methods, inherited ones included, in no particular order.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            // Varargs methods are left to findMethodWithVarargs, which runs after this search
            // fails.
            if (method.isVarArgs()) {
                continue;
            }
            Class<?>[] paramTypes = method.getParameterTypes();
            if (paramTypes.length != safeTypes.length || safeArgs.length != safeTypes.length) {
                continue;
            }
            boolean matches = true;
            int score = 0;
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> declared = safeTypes[i];
                Class<?> paramType = paramTypes[i];
                Object arg = safeArgs[i];
                // A known declared class scores 3 when it fits the parameter, or 1 for an Object
                // parameter; the value itself is not inspected in this case.
                if (declared != null) {
                    if (paramType == Object.class) {
                        // A primitive declared class, such as int from the type name "int", is
                        // rejected for an Object parameter even though boxing would allow it.
                        if (declared.isPrimitive()) {
                            matches = false;
                            break;
                        }
                        score += 1;
                        continue;
                    }
                    if (!isAssignable(declared, paramType)) {
                        matches = false;
                        break;
                    }
                    score += 3;
                    continue;
                }
                // An unknown class with a null value fits any reference parameter. It scores 1,
                // but 0 for Object, so a more specific overload wins.
                if (arg == null) {
                    if (paramType.isPrimitive()) {
                        matches = false;
                        break;
                    }
                    score += (paramType == Object.class) ? 0 : 1;
                    continue;
                }
                if (paramType == Object.class) {
                    if (arg.getClass().isPrimitive()) {
                        matches = false;
                        break;
                    }
                    score += 1;
                    continue;
                }
                // A match by the value's runtime class scores 2, below the 3 for a declared class,
                // so known declared types outweigh guesses from values.
                if (!isAssignable(arg.getClass(), paramType)) {
                    matches = false;
                    break;
                }
                score += 2;
            }
            // Example for classes [String] with m(Object), m(CharSequence) and m(String): the
            // scores are 1, 3 and 3. Because a tie keeps the earlier method and getMethods has no
            // fixed order, the winner between the last two is not deterministic.
            if (matches && score > bestScore) {
                bestScore = score;
                best = method;
            }
        }
        return best;
    }

    private static Method findMethodInDeclared(Class<?> clazz, String methodName, Object[] args, Class<?>[] argTypes) {
        Object[] safeArgs = args == null ? new Object[0] : args;
        Class<?>[] safeTypes = argTypes == null ? new Class<?>[0] : argTypes;

        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        // Only the superclass chain is walked, stopping before Object, so methods declared only in
        // interfaces are never examined here.
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            // Each class is scanned before its superclass, and a tie keeps the earlier method, so
            // a subclass declaration beats an equally scored one in a superclass.
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                if (method.isVarArgs()) {
                    continue;
                }
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length != safeTypes.length || safeArgs.length != safeTypes.length) {
                    continue;
                }
                boolean matches = true;
                int score = 0;
                for (int i = 0; i < paramTypes.length; i++) {
                    Class<?> declared = safeTypes[i];
                    Class<?> paramType = paramTypes[i];
                    Object arg = safeArgs[i];
                    // Scoring follows the same rules and weights as findMethodLenient.
                    if (declared != null) {
                        if (paramType == Object.class) {
                            if (declared.isPrimitive()) {
                                matches = false;
                                break;
                            }
                            score += 1;
                            continue;
                        }
                        if (!isAssignable(declared, paramType)) {
                            matches = false;
                            break;
                        }
                        score += 3;
                        continue;
                    }
                    if (arg == null) {
                        if (paramType.isPrimitive()) {
                            matches = false;
                            break;
                        }
                        score += (paramType == Object.class) ? 0 : 1;
                        continue;
                    }
                    if (paramType == Object.class) {
                        if (arg.getClass().isPrimitive()) {
                            matches = false;
                            break;
                        }
                        score += 1;
                        continue;
                    }
                    if (!isAssignable(arg.getClass(), paramType)) {
                        matches = false;
                        break;
                    }
                    score += 2;
                }
                if (matches && score > bestScore) {
                    bestScore = score;
                    best = method;
                }
            }
        }
        return best;
    }

    /**
     * Returns the first varargs method that fits, with no scoring. The first pass covers public
     * methods, the second declared methods up the superclass chain. The caller only runs this with
     * a non-null value array, which the equal-count branch reads by position.
     */
    private static Method findMethodWithVarargs(Class<?> clazz, String methodName, Object[] args, Class<?>[] argTypes) {
        // Поиск методов с varargs
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || !method.isVarArgs()) {
                continue;
            }
            Class<?>[] paramTypes = method.getParameterTypes();
            if (paramTypes.length == 0) {
                continue;
            }
            
            // Аргументов должно быть не меньше, чем параметров без учёта varargs
            if (argTypes.length < paramTypes.length - 1) {
                continue;
            }
            
            // Проверяем, что все параметры кроме последнего совпадают по типу
            boolean matches = true;
            // Fixed parameters must accept each known declared class; a null class is accepted
            // without any check of the value.
            for (int i = 0; i < paramTypes.length - 1; i++) {
                if (argTypes[i] != null && !isAssignable(argTypes[i], paramTypes[i])) {
                    matches = false;
                    break;
                }
            }
            
            if (matches) {
                // Проверяем последний параметр (varargs)
                Class<?> varargsType = paramTypes[paramTypes.length - 1];
                // The component type is what each loose value must fit, e.g. String for String[].
                Class<?> varargsComponentType = varargsType.getComponentType();
                
                // Проверяем последние аргументы как элементы varargs
                if (argTypes.length == paramTypes.length) {
                    // Если аргументов столько же, сколько параметров, последний аргумент может быть массивом или списком
                    Object lastArg = args[paramTypes.length - 1];
                    // A collection fills the whole varargs slot whatever its element types;
                    // convertArgsForVarargs is what turns it into an array.
                    if (lastArg instanceof List || lastArg instanceof Collection) {
                        return method;
                    }
                    // A single loose value fits when its declared class matches the component
                    // type; with a null class and a non-collection value, this branch finds no
                    // match.
                    if (argTypes[paramTypes.length - 1] != null && 
                        isAssignable(argTypes[paramTypes.length - 1], varargsComponentType)) {
                        return method;
                    }
                } else {
                    // Если аргументов больше (или varargs пусты), все лишние должны подходить к типу varargs
                    boolean allVarargsMatch = true;
                    // Example: for m(String s, Object... rest), classes [String, Integer, Long]
                    // match, since both extra classes are assignable to Object. With exactly one
                    // fewer value than parameters, the loop does not run and the method matches
                    // with empty varargs.
                    for (int i = paramTypes.length - 1; i < argTypes.length; i++) {
                        if (argTypes[i] != null && !isAssignable(argTypes[i], varargsComponentType)) {
                            allVarargsMatch = false;
                            break;
                        }
                    }
                    if (allVarargsMatch) {
                        return method;
                    }
                }
            }
        }
        
        // Попытка найти в объявленных методах (включая private)
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            // The declared-method pass applies the same checks, reaching private and protected
            // varargs methods, subclass first.
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || !method.isVarArgs()) {
                    continue;
                }
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == 0) {
                    continue;
                }
                
                if (argTypes.length < paramTypes.length - 1) {
                    continue;
                }
                
                boolean matches = true;
                for (int i = 0; i < paramTypes.length - 1; i++) {
                    if (argTypes[i] != null && !isAssignable(argTypes[i], paramTypes[i])) {
                        matches = false;
                        break;
                    }
                }
                
                if (matches) {
                    Class<?> varargsType = paramTypes[paramTypes.length - 1];
                    Class<?> varargsComponentType = varargsType.getComponentType();
                    
                    if (argTypes.length == paramTypes.length) {
                        Object lastArg = args[paramTypes.length - 1];
                        if (lastArg instanceof List || lastArg instanceof Collection) {
                            return method;
                        }
                        if (argTypes[paramTypes.length - 1] != null && 
                            isAssignable(argTypes[paramTypes.length - 1], varargsComponentType)) {
                            return method;
                        }
                    } else {
                        boolean allVarargsMatch = true;
                        for (int i = paramTypes.length - 1; i < argTypes.length; i++) {
                            if (argTypes[i] != null && !isAssignable(argTypes[i], varargsComponentType)) {
                                allVarargsMatch = false;
                                break;
                            }
                        }
                        if (allVarargsMatch) {
                            return method;
                        }
                    }
                }
            }
        }
        
        // A null result lets findMethod go on to the declared-method search.
        return null;
    }

    private static boolean isAssignable(Class<?> from, Class<?> to) {
        // Accepts ordinary subtyping plus boxing between a primitive and its own wrapper, with no
        // widening: Integer fits int, but int does not fit long.
        if (to.isAssignableFrom(from)) {
            return true;
        }
        if (to.isPrimitive() || from.isPrimitive()) {
            return isPrimitiveCompatible(from, to);
        }
        return false;
    }

    private static boolean isPrimitiveCompatible(Class<?> from, Class<?> to) {
        // Only exact primitive and wrapper pairs match, in either direction.
        if (to == int.class && from == Integer.class) return true;
        if (to == Integer.class && from == int.class) return true;
        if (to == long.class && from == Long.class) return true;
        if (to == Long.class && from == long.class) return true;
        if (to == double.class && from == Double.class) return true;
        if (to == Double.class && from == double.class) return true;
        if (to == float.class && from == Float.class) return true;
        if (to == Float.class && from == float.class) return true;
        if (to == boolean.class && from == Boolean.class) return true;
        if (to == Boolean.class && from == boolean.class) return true;
        if (to == byte.class && from == Byte.class) return true;
        if (to == Byte.class && from == byte.class) return true;
        if (to == short.class && from == Short.class) return true;
        if (to == Short.class && from == short.class) return true;
        if (to == char.class && from == Character.class) return true;
        if (to == Character.class && from == char.class) return true;
        return false;
    }

    private static String normalizeTypeName(String typeName) {
        if (typeName == null) {
            return null;
        }
        String t = typeName.trim();
        // Everything from the first '<' is dropped, e.g. "java.util.Map<K, V>" becomes
        // "java.util.Map". The index must be above 0, so a name that starts with '<' is kept
        // whole.
        int genericIdx = t.indexOf('<');
        if (genericIdx > 0) {
            t = t.substring(0, genericIdx);
        }
        return t;
    }

    private static boolean isNullTypeSentinel(String rawTypeName) {
        // Null and blank names are not sentinels; they resolve to a null class while their value
        // is kept.
        if (rawTypeName == null) {
            return false;
        }
        String t = rawTypeName.trim();
        if (t.isEmpty()) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale, so
        // "NULL" and "Null_Val" are recognised everywhere.
        String lower = t.toLowerCase(java.util.Locale.ROOT);
        return "null val".equals(lower)
                || "null".equals(lower)
                || "null_val".equals(lower)
                || "null-value".equals(lower);
    }

    private static boolean isDirectlyAssignable(Class<?> valueType, Class<?> declaredType) {
        if (declaredType.isAssignableFrom(valueType)) {
            return true;
        }
        if (declaredType.isPrimitive()) {
            return isPrimitiveCompatible(valueType, declaredType);
        }
        if (valueType.isPrimitive()) {
            return isPrimitiveCompatible(valueType, declaredType);
        }
        return false;
    }

    private static Class<?> resolveClass(String typeName, ClassLoader cl) {
        if (typeName == null || typeName.isBlank()) {
            return null;
        }
        // Primitive and void keywords are not loadable class names, so they are mapped directly to
        // their classes.
        return switch (typeName) {
            case "int" -> int.class;
            case "long" -> long.class;
            case "double" -> double.class;
            case "float" -> float.class;
            case "boolean" -> boolean.class;
            case "byte" -> byte.class;
            case "short" -> short.class;
            case "char" -> char.class;
            case "void" -> void.class;
            default -> {
                // Source-style arrays resolve recursively, e.g. "int[][]" becomes "int[]", then
                // "int", then int[].class, then int[][].class. An unknown component gives null.
                if (typeName.endsWith("[]")) {
                    String componentName = typeName.substring(0, typeName.length() - 2);
                    Class<?> component = resolveClass(componentName, cl);
                    yield component == null ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
                }
                // Descriptor-style names such as "[Ljava.lang.String;" are loaded with the context
                // loader only, with no fallback loader.
                if (typeName.startsWith("[")) {
                    try {
                        yield Class.forName(typeName, false, cl);
                    } catch (ClassNotFoundException e) {
                        yield null;
                    }
                }
                try {
                    // Passing false to Class.forName loads the class without running its static
                    // initializers.
                    yield Class.forName(typeName, false, cl);
                } catch (ClassNotFoundException e) {
                    try {
                        // The retry uses the loader of this class, also without initializing. This
                        // covers names the context loader cannot see, and a null context loader.
                        yield Class.forName(typeName, false, InvocationMaterializer.class.getClassLoader());
                    } catch (ClassNotFoundException e2) {
                        yield null;
                    }
                }
            }
        };
    }
}
