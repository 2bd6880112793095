package io.meldetro.replay;

/**
 * Typed JSON shared by the WEB replay tests.
 */
final class WebFixtures {
    private WebFixtures() {}

    static final String HEADERS = """
            ["java.util.LinkedHashMap",{"X-Shop":["java.util.ArrayList",["north"]]}]""";

    static final String ARGS_CUSTOMER = """
            ["java.util.ArrayList",[{"@class":"io.meldetro.core.dto.ParamMethod","parIndex":0,\
            "paramType":"com.example.web.Customer","val":{"@class":"com.example.web.Customer","name":"ann"}}]]""";
}
