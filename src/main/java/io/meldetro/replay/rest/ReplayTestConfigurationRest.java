/*
 * Holds a replay configuration as received over REST, with plan and trace content kept as untyped
 * JSON-like objects, and converts it to a ReplayTestConfiguration. Content that is an object with
 * a "tests" array becomes a TestPlan; anything else is read as a single Plan with optional trace
 * definitions. In both cases a non-null idScriptData here overrides the id inside the plan. Null
 * fields are omitted when serialized.
 */
package io.meldetro.replay.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import io.meldetro.replay.Plan;
import io.meldetro.replay.TestPlan;
import io.meldetro.replay.dto.ReplayTestConfiguration;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReplayTestConfigurationRest {
    private UUID idScriptData;
    private Object planJsonContent;
    private Object traceJsonContent;
    private String description;

    public ReplayTestConfiguration toReplayTestConfiguration() {
        // Сначала проверяем, это настоящий TestPlan (с массивом "tests")
        JsonNode planNode = (planJsonContent == null) ? null : Plan.MAPPER.valueToTree(planJsonContent);
        // For example {"tests":[...]} takes this branch, while {"tests":{}} or content without
        // "tests" falls through to the single-Plan path.
        if (planNode != null && planNode.isObject()
                && planNode.has("tests") && planNode.get("tests").isArray()) {
            TestPlan testPlan = TestPlan.MAPPER.convertValue(planJsonContent, TestPlan.class);
            ReplayTestConfiguration cfg = new ReplayTestConfiguration(testPlan, description);
            cfg.setIdScriptData(this.idScriptData != null ? this.idScriptData : testPlan.idScriptData);
            return cfg;
        }
        // Парсим как однотестовый Plan
        Plan plan = (planJsonContent == null) ? null : Plan.MAPPER.convertValue(planJsonContent, Plan.class);
        // Результаты группируются по plan.idScriptData — передаём в план id из ответа сервера
        if (plan != null && this.idScriptData != null) {
            plan.idScriptData = this.idScriptData;
        }
        // traceJsonContent может быть параметризованным списком или null
        List<TestPlan.TraceDefinition> traces = null;
        // A trace list that cannot be converted is treated as absent, whereas a Plan conversion
        // failure above still propagates as IllegalArgumentException.
        if (traceJsonContent != null) {
            try {
                traces = TestPlan.MAPPER.convertValue(
                        traceJsonContent,
                        new TypeReference<List<TestPlan.TraceDefinition>>() {}
                );
            } catch (IllegalArgumentException e) {
                // не удалось преобразовать — считаем, что нет трассировок
                traces = null;
            }
        }
        ReplayTestConfiguration cfg = new ReplayTestConfiguration(plan, traces, description);
        cfg.setIdScriptData(this.idScriptData != null ? this.idScriptData : (plan != null ? plan.idScriptData : null));
        return cfg;
    }

    @Override
    public String toString() {
        // Prints only the length of each content's toString instead of the content itself, and
        // leaves idScriptData out.
        return "ReplayTestConfigurationRest{" +
                "planJsonContent=" + (planJsonContent != null ? planJsonContent.toString().length() + " chars" : "null") +
                ", traceJsonContent=" + (traceJsonContent != null ? traceJsonContent.toString().length() + " chars" : "null") +
                ", description='" + description + '\'' +

                '}';
    }
}
