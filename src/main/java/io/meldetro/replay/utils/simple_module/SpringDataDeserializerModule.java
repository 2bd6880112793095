package io.meldetro.replay.utils.simple_module;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Модуль Jackson для полной десериализации Spring Data типов с восстановлением всех полей
 * <p>
 * Этот модуль обеспечивает корректную десериализацию {@link PageImpl} и {@link Page}
 * с полным восстановлением всех полей, включая pageable информацию.
 * </p>
 * <p>
 * Модуль обрабатывает:
 * <ul>
 *   <li>{@link PageImpl} - восстанавливает content, totalElements, Pageable (number, size, sort)</li>
 *   <li>{@link Page} - интерфейс, преобразуется в {@link PageImpl}</li>
 * </ul>
 * </p>
 */
public class SpringDataDeserializerModule extends SimpleModule {

    public SpringDataDeserializerModule() {
        super("spring-data-deserializer");
    }

    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);

        // Регистрируем кастомные десериализаторы для PageImpl и Page
        context.addDeserializers(new com.fasterxml.jackson.databind.deser.Deserializers.Base() {
            @Override
            public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                                                            BeanDescription beanDesc) {
                Class<?> rawClass = type.getRawClass();

                // Проверяем Page и PageImpl
                if (PageImpl.class.isAssignableFrom(rawClass) || Page.class.isAssignableFrom(rawClass)) {
                    return new PageImplDeserializer(type);
                }

                // Если не наш тип, возвращаем null для использования стандартного десериализатора
                return null;
            }
        });
    }

    /**
     * Кастомный десериализатор для PageImpl и Page
     * Восстанавливает все поля: content, totalElements, number, size
     * и создает правильный Pageable объект
     */
    private static final class PageImplDeserializer extends JsonDeserializer<PageImpl<?>> {

        /**
         * Kept to recover the element type T when the content is converted.
         */
        private final JavaType type;
        private final TypeFactory typeFactory;

        private PageImplDeserializer(JavaType type) {
            this.type = type;
            this.typeFactory = TypeFactory.defaultInstance();
        }

        @Override
        public PageImpl<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {

            // The whole object is read as a tree so fields can be read in any order and the sort
            // can be looked up in two places.
            com.fasterxml.jackson.databind.JsonNode node = p.getCodec().readTree(p);

            // 1. Извлекаем content
            List<?> content = extractContent(p.getCodec(), node, ctxt);

            // 2. Извлекаем totalElements
            long totalElements = extractLong(node, "totalElements", 0L);

            // 3. Извлекаем пагинацию (number = страница, size = размер)
            int pageNumber = extractInt(node, "number", 0);
            if (pageNumber < 0) {
                // PageRequest.of rejects a negative page index, so a negative number is clamped to
                // 0.
                pageNumber = 0;
            }

            // Without a "size" field the size defaults to the content length, but at least 1. E.g.
            // 3 items give 3 and an empty list gives 1.
            int pageSize = extractInt(node, "size", content != null ? Math.max(1, content.size()) : 20);

            // 4. Извлекаем sort из разных возможных мест
            Sort sort = extractSort(node);

            // 5. Создаем Pageable ЕДИНОЖДЫ
            Pageable pageable;
            if (pageSize < 1) {
                // Пытаемся понять: unpaged или просто пришло 0
                com.fasterxml.jackson.databind.JsonNode pageableNode = node.get("pageable");
                boolean unpaged = pageableNode != null &&
                        !pageableNode.isNull() &&
                        pageableNode.path("unpaged").asBoolean(false);
                boolean paged = pageableNode != null &&
                        !pageableNode.isNull() &&
                        pageableNode.path("paged").asBoolean(true);

                // With a size below 1, the page is unpaged when pageable.unpaged is true,
                // pageable.paged is false, or there is no pageable node at all. Otherwise the size
                // is rebuilt from the content, e.g. size 0, paged true and 2 items give
                // PageRequest.of(number, 2). The sort is dropped in the unpaged case.
                if (unpaged || !paged) {
                    // Реально unpaged
                    pageable = Pageable.unpaged();
                } else {
                    // paged=true, но size=0 - восстанавливаем минимальный размер
                    // Используем минимальный размер = 1, но лучше взять из content, если есть
                    int minSize = Math.max(1, content != null ? content.size() : 1);
                    if (sort != null && !sort.isEmpty()) {
                        pageable = org.springframework.data.domain.PageRequest.of(pageNumber, minSize, sort);
                    } else {
                        pageable = org.springframework.data.domain.PageRequest.of(pageNumber, minSize);
                    }
                }
            } else {
                // Нормальный размер - создаем paged Pageable
                if (sort != null && !sort.isEmpty()) {
                    pageable = org.springframework.data.domain.PageRequest.of(pageNumber, pageSize, sort);
                } else {
                    pageable = org.springframework.data.domain.PageRequest.of(pageNumber, pageSize);
                }
            }
            // 6. Создаем PageImpl с передачей content, pageable и totalElements
            if (content == null) {
                content = new ArrayList<>();
            }

            // Используем конструктор PageImpl(List, Pageable, long)
            return new PageImpl<>(content, pageable, totalElements);
        }

        /**
         * Извлекает content из JSON и десериализует элементы в правильные типы
         */
        private List<?> extractContent(ObjectCodec codec, com.fasterxml.jackson.databind.JsonNode node, DeserializationContext ctxt) throws IOException {
            com.fasterxml.jackson.databind.JsonNode contentNode = node.get("content");
            if (contentNode == null || contentNode.isNull()) {
                return new ArrayList<>();
            }

            // A missing, null or non-array "content" gives an empty page rather than an error.
            if (!contentNode.isArray()) {
                return new ArrayList<>();
            }

            // Определяем тип элементов из дженерика Page<T>
            JavaType contentType = determineContentType();
            List<Object> result = new ArrayList<>();

            // content - это ArrayNode, нужно каст к ArrayNode
            com.fasterxml.jackson.databind.node.ArrayNode arrayNode =
                    (com.fasterxml.jackson.databind.node.ArrayNode) contentNode;

            for (com.fasterxml.jackson.databind.JsonNode item : arrayNode) {
                // Десериализуем каждый элемент в правильный тип
                Object element = codec.readValue(codec.treeAsTokens(item), contentType);
                result.add(element);
            }

            return result;
        }

        /**
         * Определяет тип элементов content из дженерика Page<T>
         */
        private JavaType determineContentType() {
            // Пытаемся извлечь тип из дженерика Page<T>
            if (type.getBindings() != null && type.getBindings().size() > 0) {
                // Binding 0 is T of Page<T> or PageImpl<T>. Raw types and Page<Object> fall back
                // to Object.
                JavaType contentType = type.getBindings().getBoundType(0);
                if (contentType != null && !contentType.hasRawClass(Object.class)) {
                    return contentType;
                }
            }

            // Fallback: используем Object - Jackson сам определит тип
            return typeFactory.constructType(Object.class);
        }

        /**
         * Извлекает long значение из поля
         */
        private long extractLong(com.fasterxml.jackson.databind.JsonNode node, String fieldName, long defaultValue) {
            com.fasterxml.jackson.databind.JsonNode field = node.get(fieldName);
            if (field == null || field.isNull()) {
                return defaultValue;
            }
            // Non-numeric nodes and numbers outside the long range yield the default.
            return field.canConvertToLong() ? field.asLong() : defaultValue;
        }

        /**
         * Извлекает int значение из поля
         */
        private int extractInt(com.fasterxml.jackson.databind.JsonNode node, String fieldName, int defaultValue) {
            com.fasterxml.jackson.databind.JsonNode field = node.get(fieldName);
            if (field == null || field.isNull()) {
                return defaultValue;
            }
            // Text such as "5" cannot convert and yields the default. Fractional numbers are
            // truncated, e.g. 2.9 gives 2.
            return field.canConvertToInt() ? field.asInt() : defaultValue;
        }

        /**
         * Извлекает Sort из различных возможных мест в JSON
         */
        private Sort extractSort(com.fasterxml.jackson.databind.JsonNode node) {
            // Пробуем извлечь из поля "sort" напрямую
            com.fasterxml.jackson.databind.JsonNode sortNode = node.get("sort");

            // Если не найдено, пытаемся из "pageable.sort"
            if (sortNode == null || sortNode.isNull()) {
                // A top-level "sort" takes precedence over "pageable.sort".
                com.fasterxml.jackson.databind.JsonNode pageableNode = node.get("pageable");
                if (pageableNode != null && !pageableNode.isNull()) {
                    sortNode = pageableNode.get("sort");
                }
            }

            if (sortNode == null || sortNode.isNull()) {
                return Sort.unsorted();
            }

            // Sort может быть массивом (например, ["id: DESC"])
            if (sortNode.isArray()) {
                return parseSortFromArray(sortNode);
            }

            // Или объектом (например, {"sorted": true, "unsorted": false, "orders": [...]})
            if (sortNode.isObject()) {
                return parseSortFromObject(sortNode);
            }

            // Или строкой (например, "id: DESC")
            if (sortNode.isTextual()) {
                return parseSortFromString(sortNode.asText());
            }

            return Sort.unsorted();
        }

        /**
         * Парсит Sort из массива строк вида ["field: DIRECTION", "field2: DIRECTION"]
         */
        private Sort parseSortFromArray(com.fasterxml.jackson.databind.JsonNode arrayNode) {
            List<Sort.Order> orders = new ArrayList<>();

            for (com.fasterxml.jackson.databind.JsonNode item : arrayNode) {
                if (item.isTextual()) {
                    String orderStr = item.asText();
                    Sort.Order order = parseOrder(orderStr);
                    if (order != null) {
                        orders.add(order);
                    }
                }
            }

            // Non-text items are skipped. An array with no parsable item gives an unsorted Sort.
            return orders.isEmpty() ? Sort.unsorted() : Sort.by(orders);
        }

        /**
         * Парсит Sort из объекта вида {"sorted": true, "unsorted": false, "orders": [...]}
         * или {"empty": true, ...} или {"unsorted": true, ...}
         */
        private Sort parseSortFromObject(com.fasterxml.jackson.databind.JsonNode objectNode) {
            // Проверяем, сортировка пустая
            com.fasterxml.jackson.databind.JsonNode emptyNode = objectNode.get("empty");
            // "empty" or "unsorted" set to true wins even when "orders" is present.
            if (emptyNode != null && emptyNode.asBoolean(false)) {
                return Sort.unsorted();
            }

            // Проверяем, сортировка не применена
            com.fasterxml.jackson.databind.JsonNode unsortedNode = objectNode.get("unsorted");
            if (unsortedNode != null && unsortedNode.asBoolean(false)) {
                return Sort.unsorted();
            }

            com.fasterxml.jackson.databind.JsonNode sortedNode = objectNode.get("sorted");
            boolean isSorted = sortedNode != null && sortedNode.asBoolean(false);

            // Пытаемся найти orders для восстановления конкретных сортировок
            com.fasterxml.jackson.databind.JsonNode ordersNode = objectNode.get("orders");
            // When "orders" is an array it decides the result regardless of "sorted". Directions
            // other than "DESC" in any case become ASC, and a missing direction means ASC.
            if (ordersNode != null && ordersNode.isArray()) {
                List<Sort.Order> orders = new ArrayList<>();
                for (com.fasterxml.jackson.databind.JsonNode orderNode : ordersNode) {
                    if (orderNode.isObject()) {
                        String property = orderNode.get("property").asText();
                        String direction = orderNode.has("direction") ? orderNode.get("direction").asText() : "ASC";
                        Sort.Direction dir = "DESC".equalsIgnoreCase(direction) ? Sort.Direction.DESC : Sort.Direction.ASC;
                        orders.add(new Sort.Order(dir, property));
                    }
                }
                return orders.isEmpty() ? Sort.unsorted() : Sort.by(orders);
            }

            // Если sorted=true, но orders отсутствуют - это проблема!
            if (isSorted) {
                // Логируем предупреждение, но возвращаем unsorted
                // так как не знаем какие поля сортировались
                System.err.println("WARNING: Sort is marked as sorted=true, but 'orders' array is missing. " +
                        "Cannot restore sort details. Treating as unsorted.");
            }
            // если isSorted=false возвращаем unsorted
            return Sort.unsorted();
        }

        /**
         * Парсит Sort из строки вида "field: DIRECTION" или "field1: ASC; field2: DESC"
         */
        private Sort parseSortFromString(String sortStr) {
            if (sortStr == null || sortStr.trim().isEmpty()) {
                return Sort.unsorted();
            }

            List<Sort.Order> orders = new ArrayList<>();
            // Orders are separated by ";", e.g. "id: DESC; name" gives id descending, then name
            // ascending.
            String[] parts = sortStr.split(";");

            for (String part : parts) {
                Sort.Order order = parseOrder(part.trim());
                if (order != null) {
                    orders.add(order);
                }
            }

            return orders.isEmpty() ? Sort.unsorted() : Sort.by(orders);
        }

        /**
         * Парсит Order из строки вида "field: DIRECTION" или "field, DIRECTION"
         */
        private Sort.Order parseOrder(String orderStr) {
            if (orderStr == null || orderStr.trim().isEmpty()) {
                return null;
            }

            orderStr = orderStr.trim();

            // Ищем разделитель (двоеточие или запятая) и разбиваем на части
            String[] parts = orderStr.split("[,:]");
            // A string made only of separators, such as ":", splits into an empty array.
            if (parts.length == 0) {
                return null;
            }

            String property = parts[0].trim();
            Sort.Direction direction = Sort.Direction.ASC;

            // Если есть второй элемент, это направление сортировки
            if (parts.length > 1) {
                String dirStr = parts[1].trim().toUpperCase();
                // Anything other than DESC, including a misspelled direction, leaves ASC.
                if ("DESC".equals(dirStr)) {
                    direction = Sort.Direction.DESC;
                }
            }

            return new Sort.Order(direction, property);
        }
    }
}
