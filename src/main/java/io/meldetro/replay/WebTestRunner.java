package io.meldetro.replay;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.meldetro.replay.spring.ReplayAuthPrincipalInitializer;
import io.meldetro.replay.spring.ReplayPrincipalHolder;
import io.meldetro.replay.test_result.UnitTestRunner;
import io.meldetro.replay.utils.JsonConvert;
import io.meldetro.replay.utils.simple_module.SpringDataDeserializerModule;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.test.web.servlet.setup.StandaloneMockMvcBuilder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;

/**
 * Выполнитель тестов для WEB callType.
 * Вызывает REST endpoint через MockMvc для standalone контроллеров.
 */
public class WebTestRunner {
    private static final Logger log = LoggerFactory.getLogger(WebTestRunner.class);

    /**
     * Выполняет тест для WEB callType через MockMvc.
     * 
     * @param plan план теста с информацией об entrypoint
     * @return результат выполнения REST endpoint
     * @throws Throwable если произошла ошибка
     */
    public static Object executeUnit(Plan plan) throws Throwable {
        // All required fields are checked before any class is loaded, so a bad plan fails with a
        // clear message rather than a reflection error.
        if (plan.entrypoint == null) {
            throw new IllegalStateException("entrypoint is required for web test");
        }

        String effectiveControllerClassName = plan.entrypoint.effectiveBeanClass();
        if (effectiveControllerClassName == null) {
            throw new IllegalStateException(
                    "Either entrypoint.beanClass or entrypoint.abstractClassResolver is required for web test");
        }

        String url = plan.entrypoint.url;
        if (url == null) {
            throw new IllegalStateException("entrypoint.url is required for WEB callType");
        }

        // Загружаем класс контроллера
        Class<?> controllerClass = Class.forName(effectiveControllerClassName);

        // Создаем экземпляр контроллера
        Object controllerInstance = UnitTestRunner.createInstanceForWeb(controllerClass, plan.testMode, plan.applicationEnvironment);

        // Настраиваем MockMvc
        StandaloneMockMvcBuilder builder = MockMvcBuilders.standaloneSetup(controllerInstance);

        // Конфигурируем MessageConverters для поддержки JSON
        // Setting converters replaces the standalone defaults, so request and response bodies go
        // through this Jackson converter using the shared JsonConvert mapper.
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter(JsonConvert.mapper);
        builder.setMessageConverters(jsonConverter);

        // Добавляем Spring Data resolvers если доступны
        List<HandlerMethodArgumentResolver> customResolvers = createSpringDataResolvers();

        // Добавляем resolver для principal пользователя
        customResolvers.add(new ReplayAuthPrincipalInitializer.ReplayAuthPrincipalResolver());

        if (!customResolvers.isEmpty()) {
            builder.setCustomArgumentResolvers(customResolvers.toArray(new HandlerMethodArgumentResolver[0]));
        }

        MockMvc mockMvc = builder.build();

        // Принципал из args контроллера для resolver'а, как в ReplayLauncher.invoke
        ReplayLauncher.extractAndSetPrincipal(plan);
        try {
            // Выполняем запрос
            return executeRequest(mockMvc, plan, controllerClass);
        } finally {
            ReplayPrincipalHolder.clear();
        }
    }

    /**
     * Выполняет тест для WEB callType в реальном контексте Spring.
     * 
     * @param plan       план теста с информацией об entrypoint
     * @param webContext контекст Spring приложения
     * @return результат выполнения REST endpoint
     * @throws Throwable если произошла ошибка
     */
    public static Object executeWithContext(Plan plan, WebApplicationContext webContext) throws Throwable {
        if (plan.entrypoint == null) {
            throw new IllegalStateException("entrypoint is required for web test");
        }

        String url = plan.entrypoint.url;
        if (url == null) {
            throw new IllegalStateException("entrypoint.url is required for WEB callType");
        }

        // Получаем класс контроллера (может быть null для контроллеров в контексте)
        Class<?> controllerClass = null;
        // In context mode the handler comes from the context. The class is only used to enable
        // typed deserialization of the result.
        String effectiveControllerClassName = plan.entrypoint.effectiveBeanClass();
        if (effectiveControllerClassName != null) {
            try {
                controllerClass = Class.forName(effectiveControllerClassName);
            } catch (ClassNotFoundException e) {
                // A missing class is not fatal here. The result is then returned as an untyped
                // ResponseEntity.
                log.warn("Failed to load controller class: {}", effectiveControllerClassName, e);
            }
        }

        // Создаем MockMvc
        MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(webContext).build();

        // Выполняем запрос
        return executeRequest(mockMvc, plan, controllerClass);
    }

    /**
     * Общий метод для выполнения запроса через MockMvc.
     */
    private static Object executeRequest(MockMvc mockMvc, Plan plan, Class<?> controllerClass) throws Exception {
        // Извлекаем path из URL (убираем protocol, host, port)
        String path = extractPath(plan.entrypoint.url);

        // Определяем HTTP метод
        CallTestType httpMethod = plan.callTestType != null ? plan.callTestType : CallTestType.GET;

        log.info("Executing {} request to path: {}", httpMethod, path);

        // Создаем запрос в зависимости от метода
        MockHttpServletRequestBuilder requestBuilder = createRequestBuilder(httpMethod, path);

        // Добавляем заголовки
        if (plan.entrypoint.headers != null && !plan.entrypoint.headers.isEmpty()) {
            Map<String, List<String>> headers = parseHeaders(plan.entrypoint.headers);
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Each value is added separately so multi-valued request headers reach the
                // controller as several values.
                for (String value : entry.getValue()) {
                    requestBuilder.header(entry.getKey(), value);
                }
            }
        }

        // Добавляем тело запроса, если оно задано
        if (plan.entrypoint.body != null && !plan.entrypoint.body.isEmpty()) {
            requestBuilder.content(plan.entrypoint.body);
            // This is a plain substring test on the raw headers JSON. The text "content-type" in
            // any case suppresses the JSON default.
            if (plan.entrypoint.headers == null || !plan.entrypoint.headers.toLowerCase().contains("content-type")) {
                requestBuilder.contentType(MediaType.APPLICATION_JSON);
            }
        }

        // Выполняем запрос
        MvcResult mvcResult = mockMvc.perform(requestBuilder).andReturn();
        
        // Конвертируем MvcResult в объект с полным сохранением типов
        return convertMvcResultToObject(mvcResult, plan, controllerClass, path, httpMethod);
    }

    /**
     * Создает MockHttpServletRequestBuilder для указанного HTTP метода.
     */
    private static MockHttpServletRequestBuilder createRequestBuilder(CallTestType method, String path) {
        // The path is already percent-encoded, so it goes in as a URI: a String would be taken
        // as a template and encoded a second time.
        URI uri = URI.create(path);
        // The switch has no default, so adding a CallTestType constant will not compile until it
        // is mapped here and in matchesHttpMethod.
        return switch (method) {
            case GET -> MockMvcRequestBuilders.get(uri);
            case POST -> MockMvcRequestBuilders.post(uri);
            case PUT -> MockMvcRequestBuilders.put(uri);
            case DELETE -> MockMvcRequestBuilders.delete(uri);
            case PATCH -> MockMvcRequestBuilders.patch(uri);
        };
    }

    /**
     * Извлекает path из полного URL (убирает protocol, host, port).
     * Например: http://127.0.0.1:38080/api/per/abc-02 -> /api/per/abc-02
     */
    private static String extractPath(String fullUrl) {
        try {
            URI uri = new URI(fullUrl);
            String path = uri.getRawPath();
            String query = uri.getRawQuery();

            if (path == null || path.isEmpty()) {
                path = "/";
            }

            // Добавляем query string если есть
            if (query != null && !query.isEmpty()) {
                path = path + "?" + query;
            }

            return path;
        } catch (Exception e) {
            log.warn("Failed to parse URL: {}, using as-is", fullUrl, e);
            // Fallback: попытаемся найти path в URL
            if (fullUrl.contains("://")) {
                // Skips past "://" so the first slash found is the path start. A URL with no slash
                // after the host, or with no scheme, is returned unchanged.
                int schemeEnd = fullUrl.indexOf("://") + 3;
                int pathStart = fullUrl.indexOf("/", schemeEnd);
                if (pathStart > 0) {
                    return fullUrl.substring(pathStart);
                }
            }
            return fullUrl;
        }
    }

    /**
     * Конвертирует MvcResult в объект с сохранением полных типовых аннотаций.
     * Определяет тип возвращаемого значения контроллера и десериализует в соответствии с ним.
     */
    private static Object convertMvcResultToObject(MvcResult mvcResult, Plan plan, Class<?> controllerClass, 
                                                 String path, CallTestType httpMethod) throws Exception {
        // The body is always decoded as UTF-8, whatever charset the response declares.
        String jsonContent = mvcResult.getResponse().getContentAsString(StandardCharsets.UTF_8);
        int statusCode = mvcResult.getResponse().getStatus();
        
        // Извлекаем заголовки ответа
        HttpHeaders responseHeaders = new HttpHeaders();
        // Copies every value of each header, so multi-valued response headers keep all their
        // values in the rebuilt ResponseEntity.
        for (String headerName : mvcResult.getResponse().getHeaderNames()) {
            responseHeaders.addAll(headerName, mvcResult.getResponse().getHeaders(headerName));
        }
        
        // Если есть returnType в entrypoint, используем его для десериализации
        if (plan.entrypoint.returnType != null && !plan.entrypoint.returnType.isEmpty()) {
            // The explicit returnType takes precedence over the handler's signature. An unknown
            // class name here throws ClassNotFoundException out of the test rather than falling
            // back.
            Class<?> returnTypeClass = Class.forName(plan.entrypoint.returnType);
            // isAssignableFrom also matches subclasses of ResponseEntity. The body is left as a
            // Map, List or String because no body type can be read from a bare class name.
            if (ResponseEntity.class.isAssignableFrom(returnTypeClass)) {
                Object body = parseJsonBody(jsonContent);
                return ResponseEntity.status(statusCode).headers(responseHeaders).body(body);
            } else {
                return deserializeToType(jsonContent, plan.entrypoint.returnType);
            }
        }
        
        // Пытаемся определить тип возвращаемого значения из метода контроллера
        if (controllerClass != null) {
            Method controllerMethod = null;
            
            // Сначала пытаемся получить метод из результата запроса
            Object handler = mvcResult.getHandler();
            // A handler is only a HandlerMethod for annotated controller methods. For any other
            // handler the method stays null and the untyped fallback below is used.
            if (handler instanceof HandlerMethod) {
                HandlerMethod handlerMethod = (HandlerMethod) handler;
                controllerMethod = handlerMethod.getMethod();
            } else {
                    System.out.println("Handler is not HandlerMethod: " + (handler == null ? "null" : handler.getClass()));
            }
            
            
            // Если метод найден, десериализуем в соответствии с его возвращаемым типом
            if (controllerMethod != null) {
                // The method's generic return type drives deserialization, including nested Page
                // and List element types.
                log.debug("Found controller method: {}", controllerMethod.getName());
                return deserializeBasedOnMethodReturnType(controllerMethod, jsonContent, statusCode, responseHeaders);
            } else {
                log.debug("Controller method not found for path: {} and method: {}", path, httpMethod);
            }
        }
        
        // Fallback: пытаемся определить тип на основе структуры JSON и возвращаем ResponseEntity
        Object body = parseJsonBody(jsonContent);
        return ResponseEntity.status(statusCode).headers(responseHeaders).body(body);
    }
    
    /**
     * Десериализует JSON в соответствии с возвращаемым типом метода контроллера.
     * Возвращает ResponseEntity если метод возвращает ResponseEntity, иначе обычный объект.
     * Обрабатывает как стандартные типы, так и типы Spring Data (Page, Pageable и т.д.)
     */
    private static Object deserializeBasedOnMethodReturnType(Method method, String jsonContent, 
                                                           int statusCode, HttpHeaders responseHeaders) throws Exception {
        Type genericReturnType = method.getGenericReturnType();
        Class<?> returnType = method.getReturnType();
        
        // Если метод возвращает ResponseEntity<T>
        if (ResponseEntity.class.isAssignableFrom(returnType)) {
            Object body = deserializeResponseEntityBody(genericReturnType, jsonContent);
            return ResponseEntity.status(statusCode).headers(responseHeaders).body(body);
        }
        
        // Метод возвращает обычный объект
        return deserializeWithFullTypeInfo(genericReturnType, jsonContent);
    }
    
    /**
     * Извлекает тип body из ResponseEntity<T> и десериализует.
     */
    private static Object deserializeResponseEntityBody(Type genericReturnType, String jsonContent) throws Exception {
        // A raw ResponseEntity has no type arguments and is not a ParameterizedType. Its body is
        // parsed untyped.
        if (genericReturnType instanceof ParameterizedType) {
            ParameterizedType paramType = (ParameterizedType) genericReturnType;
            Type[] actualTypeArguments = paramType.getActualTypeArguments();
            
            if (actualTypeArguments.length > 0) {
                // Первый параметр - это тип body в ResponseEntity<T>
                Type bodyType = actualTypeArguments[0];
                return deserializeWithFullTypeInfo(bodyType, jsonContent);
            }
        }
        
        // Если не удается определить тип, возвращаем как Map/String
        return parseJsonBody(jsonContent);
    }
    
    /**
     * Десериализует JSON в объект с полным сохранением типовых аннотаций.
     * Использует ObjectMapper с SpringDataDeserializerModule для поддержки Spring Data типов.
     */
    private static Object deserializeWithFullTypeInfo(Type type, String jsonContent) throws Exception {
        if (jsonContent == null || jsonContent.trim().isEmpty()) {
            // An empty body gives null here, while parseJsonBody gives "" for the same input.
            return null;
        }
        
        String trimmed = jsonContent.trim();
        
        // Если JSON содержит @class аннотации, используем JsonConvert
        if (trimmed.contains("@class")) {
            return JsonConvert.objectFromJsonWithType(jsonContent);
        }
        
        // Проверяем, является ли JSON валидным
        if (!isValidJsonStart(trimmed)) {
            // Если строка начинается с "[" и содержит запятые, пытаемся использовать JsonConvert
            if (trimmed.startsWith("[") && trimmed.contains(",")) {
                try {
                    return JsonConvert.objectFromJsonWithType(jsonContent);
                } catch (Exception e) {
                    log.warn("Failed to deserialize using JsonConvert, returning as String: {}", e.getMessage());
                    return jsonContent;
                }
            }
            return jsonContent;
        }
        
        // Копия общего JsonConvert.mapper (модули дат и др.) с SpringDataDeserializerModule
        ObjectMapper mapper = JsonConvert.mapper.copy();
        mapper.registerModule(new SpringDataDeserializerModule());
        
        TypeFactory typeFactory = mapper.getTypeFactory();
        JavaType javaType = constructJavaType(type, typeFactory);
        
        return mapper.readValue(jsonContent, javaType);
    }
    
    /**
     * Проверяет, начинается ли строка с допустимого JSON символа
     */
    private static boolean isValidJsonStart(String str) {
        if (str.isEmpty()) {
            return false;
        }
        char firstChar = str.charAt(0);
        // This is a prefix test only. For example "nullable" or "12abc" pass it and then fail
        // inside readValue.
        return firstChar == '{' || firstChar == '[' || firstChar == '"' || 
               Character.isDigit(firstChar) || firstChar == '-' ||
               str.startsWith("null") || str.startsWith("true") || str.startsWith("false");
    }
    
    /**
     * Конструирует JavaType рекурсивно, обрабатывая вложенные параметризованные типы
     */
    private static JavaType constructJavaType(Type type, TypeFactory typeFactory) {
        // Recursion ends at plain classes. For example, ResponseEntity<Page<UserDto>> gives a body
        // type of Page<UserDto>, which is built as Page with the argument UserDto.
        if (type instanceof Class) {
            return typeFactory.constructType(type);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType paramType = (ParameterizedType) type;
            Type rawType = paramType.getRawType();
            Type[] actualTypeArguments = paramType.getActualTypeArguments();
            
            // Рекурсивно конструируем типы аргументов
            JavaType[] javaTypeArguments = new JavaType[actualTypeArguments.length];
            for (int i = 0; i < actualTypeArguments.length; i++) {
                javaTypeArguments[i] = constructJavaType(actualTypeArguments[i], typeFactory);
            }
            
            // Если rawType - это Class, создаем параметризованный тип
            if (rawType instanceof Class<?>) {
                return typeFactory.constructParametricType((Class<?>) rawType, javaTypeArguments);
            }
        }
        
        // Для TypeVariable, WildcardType и других случаев используем Object как fallback
        if (type instanceof TypeVariable) {
            log.debug("Type variable detected, using Object.class as fallback");
            return typeFactory.constructType(Object.class);
        }
        
        if (type instanceof WildcardType) {
            WildcardType wildcardType = (WildcardType) type;
            Type[] upperBounds = wildcardType.getUpperBounds();
            // For "? extends Number" the first upper bound is Number. For "? super X" and "?" the
            // upper bound is Object.
            if (upperBounds.length > 0) {
                return constructJavaType(upperBounds[0], typeFactory);
            }
            return typeFactory.constructType(Object.class);
        }
        
        // Fallback
        log.warn("Unknown type: {}, using Object.class as fallback", type);
        return typeFactory.constructType(Object.class);
    }
    
    /**
     * Парсит JSON body и возвращает объект.
     * Если не удается распарсить как JSON, возвращает String.
     * Возвращает Map или List в зависимости от структуры JSON для сохранения типов.
     */
    private static Object parseJsonBody(String jsonContent) {
        if (jsonContent == null || jsonContent.trim().isEmpty()) {
            return "";
        }
        
        String trimmed = jsonContent.trim();
        
        // Пытаемся распарсить как JSON, но только если это действительно JSON
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                if (trimmed.startsWith("[")) {
                    // JSON массив
                    return mapper.readValue(jsonContent, List.class);
                } else {
                    // JSON объект
                    return mapper.readValue(jsonContent, Map.class);
                }
            } catch (Exception e) {
                log.debug("Failed to parse JSON response body, returning as String: {}", e.getMessage());
                return jsonContent;
            }
        }
        
        // Если не JSON, возвращаем как String
        return jsonContent;
    }
    
    /**
     * Десериализует JSON в указанный тип.
     */
    private static Object deserializeToType(String json, String typeName) throws Exception {
        Class<?> clazz = Class.forName(typeName);
        
        // Если это ResponseEntity, пытаемся десериализовать через Map или String
        if (ResponseEntity.class.isAssignableFrom(clazz)) {
            // Для ResponseEntity возвращаем как обычный объект через parseJsonBody
            return parseJsonBody(json);
        }
        
        // Используем JsonConvert для десериализации
        if (json.contains("@class")) {
            return JsonConvert.objectFromJsonWithType(json);
        } else {
            // Стандартная десериализация с поддержкой Spring Data типов
            ObjectMapper mapper = JsonConvert.mapper.copy();
            mapper.registerModule(new SpringDataDeserializerModule());
            return mapper.readValue(json, clazz);
        }
    }

    /**
     * Парсит заголовки из JSON строки.
     * Ожидаем JSON вида: {"header-name": ["value1", "value2"]}
     */
    private static Map<String, List<String>> parseHeaders(String headersJson) {
        try {
            // Используем JsonConvert для парсинга с полным сохранением типов
            @SuppressWarnings("unchecked")
            Map<String, List<String>> headers = (Map<String, List<String>>) JsonConvert.objectFromJsonWithType(headersJson);
            return headers;
        } catch (Exception e) {
            log.warn("Failed to parse headers JSON: {}", headersJson, e);
            return Collections.emptyMap();
        }
    }
    
    /**
     * Находит метод контроллера по имени в controllerClass.
     * 
     * @param controllerClass класс контроллера
     * @param methodName имя метода
     * @return метод или null если не найден
     */
    private static Method findMethodByName(Class<?> controllerClass, String methodName) {
        if (controllerClass == null || methodName == null || methodName.isEmpty()) {
            return null;
        }
        
        // Сначала ищем методы с REST аннотациями
        for (Method method : controllerClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && hasRestMappingAnnotations(method)) {
                return method;
            }
        }
        
        // Если не нашли с аннотациями, ищем любой метод с таким именем
        for (Method method : controllerClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        
        return null;
    }
    
    /**
     * Проверяет, есть ли у метода REST аннотации (@RequestMapping, @GetMapping и т.д.)
     */
    private static boolean hasRestMappingAnnotations(Method method) {
        return method.getAnnotation(RequestMapping.class) != null ||
               method.getAnnotation(GetMapping.class) != null ||
               method.getAnnotation(PostMapping.class) != null ||
               method.getAnnotation(PutMapping.class) != null ||
               method.getAnnotation(DeleteMapping.class) != null ||
               method.getAnnotation(PatchMapping.class) != null;
    }

    /**
     * Находит метод контроллера, который соответствует HTTP методу и path.
     */
    private static Method findControllerMethod(Class<?> controllerClass, String requestPath, CallTestType httpMethod) {
        if (controllerClass == null) {
            return null;
        }

        // Убираем query string для сравнения
        String cleanPath = requestPath.contains("?") ? requestPath.substring(0, requestPath.indexOf("?")) : requestPath;

        // Only method-level annotations are read. The first declared method that matches wins.
        for (Method method : controllerClass.getDeclaredMethods()) {
            // Проверяем @RequestMapping
            RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
            GetMapping getMapping = method.getAnnotation(GetMapping.class);
            PostMapping postMapping = method.getAnnotation(PostMapping.class);
            PutMapping putMapping = method.getAnnotation(PutMapping.class);
            DeleteMapping deleteMapping = method.getAnnotation(DeleteMapping.class);
            PatchMapping patchMapping = method.getAnnotation(PatchMapping.class);

            if (requestMapping != null) {
                if (matchesMapping(requestMapping.value(), requestMapping.path(), requestMapping.method(), cleanPath, httpMethod)) {
                    return method;
                }
            }
            if (getMapping != null && httpMethod == CallTestType.GET) {
                if (matchesPath(getMapping.value(), getMapping.path(), cleanPath)) {
                    return method;
                }
            }
            if (postMapping != null && httpMethod == CallTestType.POST) {
                if (matchesPath(postMapping.value(), postMapping.path(), cleanPath)) {
                    return method;
                }
            }
            if (putMapping != null && httpMethod == CallTestType.PUT) {
                if (matchesPath(putMapping.value(), putMapping.path(), cleanPath)) {
                    return method;
                }
            }
            if (deleteMapping != null && httpMethod == CallTestType.DELETE) {
                if (matchesPath(deleteMapping.value(), deleteMapping.path(), cleanPath)) {
                    return method;
                }
            }
            if (patchMapping != null && httpMethod == CallTestType.PATCH) {
                if (matchesPath(patchMapping.value(), patchMapping.path(), cleanPath)) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Проверяет, соответствует ли RequestMapping HTTP методу и пути.
     */
    private static boolean matchesMapping(String[] value, String[] path, RequestMethod[] methods, String requestPath, CallTestType httpMethod) {
        // Проверяем HTTP метод
        if (methods.length > 0) {
            boolean methodMatches = false;
            for (RequestMethod method : methods) {
                if (matchesHttpMethod(method, httpMethod)) {
                    methodMatches = true;
                    break;
                }
            }
            if (!methodMatches) {
                return false;
            }
        }

        // Проверяем path
        return matchesPath(value, path, requestPath);
    }

    /**
     * Проверяет соответствие HTTP метода.
     */
    private static boolean matchesHttpMethod(RequestMethod requestMethod, CallTestType httpMethod) {
        return switch (httpMethod) {
            case GET -> requestMethod == RequestMethod.GET;
            case POST -> requestMethod == RequestMethod.POST;
            case PUT -> requestMethod == RequestMethod.PUT;
            case DELETE -> requestMethod == RequestMethod.DELETE;
            case PATCH -> requestMethod == RequestMethod.PATCH;
        };
    }

    /**
     * Проверяет соответствие path паттернам.
     */
    private static boolean matchesPath(String[] value, String[] path, String requestPath) {
        // A non-empty path attribute wins over value. Empty patterns are skipped, so a mapping
        // declared with an empty path never matches.
        String[] pathsToCheck = (path != null && path.length > 0) ? path : value;
        
        for (String pattern : pathsToCheck) {
            if (pattern.isEmpty()) {
                continue;
            }
            
            // Точное совпадение
            if (pattern.equals(requestPath)) {
                return true;
            }
            
            // Проверяем паттерн с path variables (упрощенная версия)
            if (pattern.contains("{")) {
                // Each {name} segment becomes [^/]+, so "/api/per/{id}" matches "/api/per/abc-02"
                // but not "/api/per/a/b". The rest of the pattern is used as a regex as it stands.
                String regexPattern = pattern.replaceAll("\\{[^}]+\\}", "[^/]+");
                if (requestPath.matches(regexPattern)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Создает список resolvers для Spring Data (если доступны).
     */
    private static List<HandlerMethodArgumentResolver> createSpringDataResolvers() {
        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>();
        
        // Spring Data is loaded by name so the runner works without it on the classpath. A missing
        // class only disables Pageable binding.
        try {
            // Пытаемся создать PageableHandlerMethodArgumentResolver
            Class<?> pageableResolverClass = Class.forName("org.springframework.data.web.PageableHandlerMethodArgumentResolver");
            HandlerMethodArgumentResolver pageableResolver = (HandlerMethodArgumentResolver) 
                    pageableResolverClass.getDeclaredConstructor().newInstance();
            resolvers.add(pageableResolver);
            log.debug("Added PageableHandlerMethodArgumentResolver for Spring Data support");
        } catch (ClassNotFoundException e) {
            log.debug("Spring Data classes not found, Pageable support disabled");
        } catch (Exception e) {
            log.warn("Failed to create PageableHandlerMethodArgumentResolver: {}", e.getMessage());
        }
        
        try {
            // Пытаемся создать SortHandlerMethodArgumentResolver
            Class<?> sortResolverClass = Class.forName("org.springframework.data.web.SortHandlerMethodArgumentResolver");
            HandlerMethodArgumentResolver sortResolver = (HandlerMethodArgumentResolver) 
                    sortResolverClass.getDeclaredConstructor().newInstance();
            resolvers.add(sortResolver);
            log.debug("Added SortHandlerMethodArgumentResolver for Spring Data support");
        } catch (Exception e) {
            // Catches everything, including ClassNotFoundException, so Sort support degrades
            // silently.
            log.debug("SortHandlerMethodArgumentResolver not available");
        }
        
        return resolvers;
    }
}
