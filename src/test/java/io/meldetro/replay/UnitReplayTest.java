package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;

import java.util.List;

/**
 * UNIT replay of a METHOD call: the repository answers from its recorded trace, and the result must
 * be the value the service computes from it; @Value and @ConfigurationProperties come from the
 * plan's applicationEnvironment, and without one @Value takes its default or the type's empty value.
 */
class UnitReplayTest extends ReplayTestBase {

    static final String ARGS_ID_7 = """
            ["java.util.ArrayList",[{"@class":"io.meldetro.core.dto.ParamMethod","parIndex":0,\
            "paramType":"java.lang.Long","val":["java.lang.Long",7]}]]""";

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
                  "verification":{"expectedResult":"|EU|0|0|null|null"}}]}""",
                ARGS_ID_7, ARGS_ID_7, ReplayFixtures.json("[\"java.lang.Long\",40]"));
        return List.of(new ReplayTestConfiguration(plan, "unit METHOD replay"));
    }
}
