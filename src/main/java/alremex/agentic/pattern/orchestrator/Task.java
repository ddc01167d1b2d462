package alremex.agentic.pattern.orchestrator;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * The type Task.
 *
 * This class represents one task of a plan: its position, its goal, the agent in charge and why.
 * The field names match the "id", "goal", "agent" and "reasoning" keys that the planning prompt
 * asks the model to return.
 */
public class Task {

    private int id;
    private String goal;
    private String agent;
    private String reasoning;

    /**
     * Gets the task id, starting from 1.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the task id.
     *
     * @param id the id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the task goal.
     *
     * @return the goal
     */
    public String getGoal() {
        return goal;
    }

    /**
     * Sets the task goal.
     *
     * @param goal the goal
     */
    public void setGoal(String goal) {
        this.goal = goal;
    }

    /**
     * Gets the name of the agent executing the task.
     *
     * @return the agent
     */
    public String getAgent() {
        return agent;
    }

    /**
     * Sets the name of the agent executing the task.
     *
     * @param agent the agent
     */
    public void setAgent(String agent) {
        this.agent = agent;
    }

    /**
     * Gets the reason why the agent fits the task.
     *
     * @return the reasoning
     */
    public String getReasoning() {
        return reasoning;
    }

    /**
     * Sets the reason why the agent fits the task.
     *
     * @param reasoning the reasoning
     */
    public void setReasoning(String reasoning) {
        this.reasoning = reasoning;
    }

    /**
     * Checks equality between two Task objects based on all their fields.
     *
     * @param o the other object
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Task task = (Task) o;
        return id == task.id && Objects.equals(goal, task.goal) && Objects.equals(agent, task.agent)
                && Objects.equals(reasoning, task.reasoning);
    }

    /**
     * Returns the hash code of this Task.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, goal, agent, reasoning);
    }

    /**
     * Returns a string representation of this Task.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", Task.class.getSimpleName() + "[", "]")
                .add("id=" + id)
                .add("goal='" + goal + "'")
                .add("agent='" + agent + "'")
                .add("reasoning='" + reasoning + "'")
                .toString();
    }

}
