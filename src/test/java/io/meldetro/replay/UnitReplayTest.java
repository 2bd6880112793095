package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;

import java.util.List;

/**
 * UNIT replay of a METHOD call: the repository answers from its recorded trace, and the result must
 * be the value the service computes from it; @Value and @ConfigurationProperties come from the
 * plan's applicationEnvironment, and without one @Value takes its default or the type's empty value;
 * varargs values (one, several or none) and JSON lists for concrete collection parameters reach the
 * method in its declared shape.
 */
class UnitReplayTest extends ReplayTestBase {

    static final String ARGS_ID_7 = """
            ["java.util.ArrayList",[{"@class":"io.meldetro.core.dto.ParamMethod","parIndex":0,\
            "paramType":"java.lang.Long","val":["java.lang.Long",7]}]]""";

    /** A test of PriceService.method: args as "type=val" in parameter order ('…' for "…"), the String it returns. */
    static String test(String method, String expected, String... params) {
        StringBuilder args = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            String[] tv = params[i].split("=", 2);
            args.append(i > 0 ? "," : "").append("{'@class':'io.meldetro.core.dto.ParamMethod','parIndex':").append(i)
                    .append(",'paramType':'").append(tv[0]).append("','val':").append(tv[1]).append('}');
        }
        return "{\"name\":\"" + method + " " + expected + "\",\"entrypoint\":{\"beanClass\":\"com.example.shop.PriceService\","
                + "\"method\":\"" + method + "\",\"args\":" + ReplayFixtures.json(("['java.util.ArrayList',[" + args + "]]")
                .replace('\'', '"')) + "},\"verification\":{\"expectedResult\":" + ReplayFixtures.json("\"" + expected + "\"") + "}}";
    }

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"UNIT","tests":[{"name":"total of 7",
                  "entrypoint":{"beanClass":"com.example.shop.PriceService","method":"total","args":%s},
                  "traces":[{"typeTrace":"METHOD","className":"com.example.shop.PriceRepository","method":"findPrice",
                    "placeCall":{"className":"com.example.shop.PriceService","method":"total"},
                    "arguments":%s,"returnValue":%s,"order":1}],
                  "verification":{"expectedResult":"80"}},
                 {"name":"injection from applicationEnvironment",
                  "entrypoint":{"beanClass":"com.example.shop.LimitService","method":"describe"},
                  "applicationEnvironment":{"shop.name":"corner","shop.limit":"25",
                    "shop.props.currency":"USD","shop.props.timeout":"5s"},
                  "verification":{"expectedResult":"corner|EU|0|25|USD|PT5S"}},
                 {"name":"@Value defaults without applicationEnvironment",
                  "entrypoint":{"beanClass":"com.example.shop.LimitService","method":"describe"},
                  "verification":{"expectedResult":"|EU|0|0|null|null"}},""" + String.join(",",
                        test("label", "1a", "java.lang.String='-'", "java.lang.String='a'"),
                        test("label", "2a-b", "java.lang.String='-'", "java.lang.String='a'", "java.lang.String='b'"),
                        test("label", "0", "java.lang.String='-'"),
                        test("firsts", "ac", "java.util.TreeSet<java.lang.String>=['java.util.ArrayList',['b','a']]",
                                "java.util.LinkedList<java.lang.String>=['java.util.ArrayList',['c']]")) + "]}",
                ARGS_ID_7, ARGS_ID_7, ReplayFixtures.json("[\"java.lang.Long\",40]"));
        return List.of(new ReplayTestConfiguration(plan, "unit METHOD replay"));
    }
}
