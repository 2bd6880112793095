package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.spring.RepositoryStubFactory;
import io.meldetro.replay.utils.TestUtils;

import java.util.List;

import org.junit.jupiter.api.AfterAll;

/**
 * COMPONENT and INTEGRATION replay of the com.example.component app: a repository answered from its
 * BD_DAO trace, a field dependency no bean provides, a MANDATORY call inside a transaction, a
 * KAFKA_CONSUMER call whose topic and group come from the recorded headers, and a JDBC call through
 * the NOOP datastore beans. Every start binds validated settings with no validation provider.
 */
class ComponentReplayTest extends ReplayTestBase {

    static final String ARGS_ID_7 = UnitReplayTest.ARGS_ID_7.replace("com.example.shop", "com.example.component");

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestUtils.setPackedScanner(List.of("com.example.component"));
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"COMPONENT","datastores":{"orders":{"mode":"NOOP"}},
                 "context":{"properties":{"spring.main.web-application-type":"none"}},
                 "tests":[{"name":"COMPONENT METHOD from a BD_DAO trace",
                  "entrypoint":{"beanClass":"com.example.component.OrderService","method":"total","args":%s},
                  "traces":[{"typeTrace":"BD_DAO","className":"com.example.component.OrderRepository","method":"findAmount",
                    "placeCall":{"className":"com.example.component.OrderService","method":"total"},
                    "arguments":%s,"returnValue":%s,"order":1}],
                  "verification":{"expectedResult":"120"}},
                 {"name":"field dependency with no bean gets a stub",
                  "entrypoint":{"beanClass":"com.example.component.AuditService","method":"audit","args":%s},
                  "verification":{"expectedResult":"audited 7:false"}},
                 {"name":"MANDATORY propagation joins the caller's transaction",
                  "entrypoint":{"beanClass":"com.example.component.LedgerService","method":"book","args":%s},
                  "verification":{"expectedResult":"booked 7"}},
                 {"name":"KAFKA_CONSUMER topic and group from the args","testConfig":{"callType":"KAFKA_CONSUMER"},
                  "entrypoint":{"bean":"orderListener","method":"onMessage","args":%s},
                  "verification":{"expectedResult":"orders|billing|created"}},
                 {"name":"INTEGRATION with NOOP datastores","testConfig":{"mode":"INTEGRATION"},
                  "entrypoint":{"beanClass":"com.example.component.OrderJdbcDao","method":"count","args":%s},
                  "expectException":"java.sql.SQLException"}]}""",
                ARGS_ID_7, ARGS_ID_7, ReplayFixtures.json("[\"java.lang.Long\",40]"), ARGS_ID_7, ARGS_ID_7, """
                ["java.util.ArrayList",[{"@class":"io.meldetro.core.dto.ParamMethod","parIndex":0,\
                "paramType":"java.lang.String","val":"created"},{"@class":"io.meldetro.core.dto.ParamMethod",\
                "parIndex":1,"paramType":"java.util.Map","val":["java.util.HashMap",\
                {"kafka_receivedTopic":"orders","kafka_groupId":"billing"}]}]]""", ARGS_ID_7);
        return List.of(new ReplayTestConfiguration(plan, "component replay"));
    }

    /** The package scan and the traces are static: other test classes must not inherit them. */
    @AfterAll
    static void reset() {
        TestUtils.setPackedScanner(null);
        RepositoryStubFactory.setTraceData(null);
    }
}
