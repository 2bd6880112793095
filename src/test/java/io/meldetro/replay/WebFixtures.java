package io.meldetro.replay;

/**
 * Typed JSON and plan fragments shared by the WEB replay tests.
 */
final class WebFixtures {
    private WebFixtures() {}

    static final String HEADERS = """
            ["java.util.LinkedHashMap",{"X-Shop":["java.util.ArrayList",["north"]]}]""";

    static final String ARGS_CUSTOMER = """
            ["java.util.ArrayList",[{"@class":"io.meldetro.core.dto.ParamMethod","parIndex":0,\
            "paramType":"com.example.web.Customer","val":{"@class":"com.example.web.Customer","name":"ann"}}]]""";

    /** POST /orders/7 with a query, a body and a header (one %s: the headers). */
    static final String PLACE_ORDER = """
            "entrypoint":{"beanClass":"com.example.web.OrderController","method":"place",
              "url":"http://recorded-host:8080/orders/7?currency=EUR","body":"{\\"note\\":\\"gift\\"}","headers":%s},
            "verification":{"expectedResult":"{\\"statusCode\\":201,\\"body\\":{\\"id\\":7,\\"status\\":\\"PAID\\",\\"note\\":\\"north|EUR|gift\\"}}"}""";

    /** GET with a percent-encoded query: space, '&' and '%' inside one value. */
    static final String SEARCH = """
            "entrypoint":{"beanClass":"com.example.web.OrderController","method":"search",
              "url":"http://recorded-host:8080/orders/search?q=a%%20b%%26c%%25&tag=x"},
            "verification":{"expectedResult":"a b&c%%|x"}""";
}
