package io.meldetro.replay.dto;

import io.meldetro.replay.Plan;
import io.meldetro.replay.TestPlan;

import java.util.List;
import java.util.UUID;

/**
 * Setters let Jackson fill planJson, traceJson and description from a suite item.
 */
@lombok.Setter
@lombok.Getter
public class ReplayTestConfiguration {

    /**
     * Jackson uses this constructor when a suite item is mapped to this class.
     */
    public ReplayTestConfiguration() {
    }

    /**
     * Путь к файлу с планом (Plan)
     */
    private String planJson;

    /**
     * Путь к файлу с traces (массив TraceDefinition)
     */
    private String traceJson;

    /**
     * Описание теста
     */
    private String description;

    /**
     * ID скрипта данных
     */
    private UUID idScriptData;

    /**
     * Прямой объект Plan из REST API (если используется REST API)
     */
    private Plan planObject;

    /**
     * TestPlan объект из REST API
     */
    private TestPlan testPlanObject;

    /**
     * Traces объекты из REST API
     */
    private List<TestPlan.TraceDefinition> tracesObject;

    /**
     * Создает конфигурацию с файлами
     */
    public ReplayTestConfiguration(String planJson, String traceJson, String description) {
        this.planJson = planJson;
        this.traceJson = traceJson;
        this.description = description;
    }

    /**
     * Создает конфигурацию без traces (только план)
     */
    public ReplayTestConfiguration(String planJson, String description) {
        this(planJson, null, description);
    }

    /**
     * Создает конфигурацию с прямыми объектами (плоский формат)
     */
    public ReplayTestConfiguration(Plan planObject, List<TestPlan.TraceDefinition> tracesObject, String description) {
        this.planObject = planObject;
        this.tracesObject = tracesObject;
        this.description = description;
        // The script id is copied from the plan. A null plan leaves it null.
        this.idScriptData = planObject != null ? planObject.idScriptData : null;
    }

    /**
     * Создает конфигурацию с TestPlan объектом
     */
    public ReplayTestConfiguration(TestPlan testPlanObject, String description) {
        this.testPlanObject = testPlanObject;
        this.description = description;
        // Traces are not set here, so a TestPlan config leaves tracesObject null.
        this.idScriptData = testPlanObject != null ? testPlanObject.idScriptData : null;
    }

    /**
     * Проверяет, используется ли режим объектов
     */
    public boolean isObjectBased() {
        return planObject != null || testPlanObject != null;
    }

    /**
     * Проверяет, используется ли режим файлов
     */
    public boolean isFileBased() {
        // This is the exact complement of isObjectBased, so a config with no objects and no paths
        // still counts as file-based.
        return !isObjectBased();
    }

    /**
     * Проверяет, используется ли формат TestPlan
     */
    public boolean isTestPlan() {
        return testPlanObject != null;
    }

}
