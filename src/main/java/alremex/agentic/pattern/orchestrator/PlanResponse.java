package alremex.agentic.pattern.orchestrator;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * The type Plan response.
 *
 * This class represents the response of a plan execution, containing the analysis and the list of tasks.
 *
 * <p>Example:
 * <pre>{@code
 * PlanResponse planResponse = new PlanResponse();
 * planResponse.setAnalysis("Plan analysis...");
 * planResponse.setTasks(List.of(task1, task2));
 * }</pre>
 */
public class PlanResponse {

    /**
     * The field names match the "analysis" and "tasks" keys that the planning prompt asks the
     * model to return.
     */
    private String analysis;
    private List<Task> tasks;

    /**
     * Gets the plan analysis.
     *
     * @return the analysis
     */
    public String getAnalysis() {
        return analysis;
    }

    /**
     * Sets the plan analysis.
     *
     * @param analysis the analysis
     */
    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    /**
     * Gets the list of tasks in the plan.
     *
     * @return the tasks
     */
    public List<Task> getTasks() {
        // Returns the stored list itself, or null if it was never set. Callers size and index it
        // directly.
        return tasks;
    }

    /**
     * Sets the list of tasks in the plan.
     *
     * @param tasks the tasks
     */
    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    /**
     * Checks equality between two PlanResponse objects based on analysis and tasks.
     *
     * @param o the other object
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so a subclass instance never equals a PlanResponse.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PlanResponse that = (PlanResponse) o;
        return Objects.equals(analysis, that.analysis) && Objects
                .equals(tasks, that.tasks);
    }

    /**
     * Returns the hash code of this PlanResponse.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        return Objects.hash(analysis, tasks);
    }

    /**
     * Returns a string representation of this PlanResponse.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // This text is inserted into the validation and human-intervention prompts, so changing it
        // changes what the model reads.
        return new StringJoiner(", ", PlanResponse.class.getSimpleName() + "[", "]")
                .add("analysis='" + analysis + "'")
                .add("tasks=" + tasks)
                .toString();
    }

}
