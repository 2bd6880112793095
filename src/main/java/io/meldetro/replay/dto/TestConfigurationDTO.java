/*
 * Carries one test as a plan or a test plan with traces, a description, and optional script id and
 * metadata; Jackson leaves null fields out of its JSON output.
 */
package io.meldetro.replay.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.meldetro.replay.Plan;
import io.meldetro.replay.TestPlan;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DTO для оболочки JSON-контракта тестов.
 * Например: { "plan": {...}, "traces": [...], "description": "..." }
 * <p>
 * Поддерживает оба формата Plan и TestPlan
 */
@lombok.Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestConfigurationDTO {

    private UUID idScriptData;

    private Plan plan;

    private TestPlan testPlan;


    private List<TestPlan.TraceDefinition> traces;

    private String description;

    public TestConfigurationDTO() {
    }

    /**
     * Plan form; testPlan stays null, so isSinglePlan is true and isTestPlan false.
     */
    public TestConfigurationDTO(Plan plan, List<TestPlan.TraceDefinition> traces, String description) {
        this.plan = plan;
        this.traces = traces;
        this.description = description;
    }

    /**
     * TestPlan form; plan and traces stay null.
     */
    public TestConfigurationDTO(TestPlan testPlan, String description) {
        this.testPlan = testPlan;
        this.description = description;
    }

    public boolean isTestPlan() {
        return testPlan != null;
    }

    public boolean isSinglePlan() {
        return plan != null;
    }

    /**
     * Reports only whether the plans are present and how many traces there are, never their
     * contents.
     */
    @Override
    public String toString() {
        return "TestConfigurationDTO{" +
                "plan=" + (plan != null ? "present" : "null") +
                ", testPlan=" + (testPlan != null ? "present" : "null") +
                ", traces=" + (traces != null ? traces.size() + " items" : "null") +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * No constructor or method shown here sets this field or idScriptData, so both keep their
     * default null unless filled some other way.
     */
    private Map<String, Object> metadata;
}
