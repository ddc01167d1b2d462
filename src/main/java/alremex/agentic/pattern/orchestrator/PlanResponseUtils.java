package alremex.agentic.pattern.orchestrator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import alremex.agentic.core.AgentCard;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PlanResponseUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanResponseUtils.class);

    private PlanResponseUtils() {
    }

    /**
     * A plan passes only with a non-blank analysis, at least one task, task ids numbered 1, 2, 3…
     * in list order, and every task agent present as a key in the card's children. A null plan
     * returns false rather than throwing.
     */
    static boolean properPlan(final AgentCard agentCard, final PlanResponse planResponse) {
        LOGGER.debug("[{}] Checking plan ...", agentCard.getName());

        boolean properPlan = planResponse != null &&
                planResponse.getTasks() != null &&
                !planResponse.getTasks().isEmpty() &&
                planResponse.getAnalysis() != null &&
                !planResponse.getAnalysis().isBlank();

        if (properPlan) {
            LOGGER.debug("[{}] Plan with proper structure. Checking content....", agentCard.getName());
            int i = 0;
            // Checking stops at the first bad task, so only that one is logged.
            for (final Iterator<Task> iterator = planResponse.getTasks().iterator(); properPlan && iterator.hasNext(); ) {
                final var task = iterator.next();
                i++;
                // Ids must run from 1 with no gaps in list order; ids [1, 3] fail at the second
                // task even when its agent exists.
                if (task.getId() != i || !agentCard.getChildren().containsKey(task.getAgent())) {
                    properPlan = false;
                    LOGGER.error("[{}] Invalid task {}: agent {} not found", agentCard.getName(), task.getId(), task.getAgent());
                }
            }

            if (properPlan) {
                LOGGER.debug("[{}] Plan good to go", agentCard.getName());
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("[{}] Plan proposed: {}", agentCard.getName(), planResponse);
                } else {
                    LOGGER.trace("[{}] {} task(s) in the plan proposed", agentCard.getName(), planResponse.getTasks().size());
                }
            } else {
                LOGGER.error("[{}] Invalid plan: {}", agentCard.getName(), planResponse);
            }
        } else {
            LOGGER.error("[{}] Plan has no proper structure. Skipping content validation", agentCard.getName());
        }

        return properPlan;
    }

    /**
     * Inserts a new task at a given position in the planner's task list,
     * shifting all subsequent tasks up by one.
     *
     * @param plan    existing plan
     * @param newTask new task to insert
     * @param position index where the task should be inserted (0-based)
     * @return updated planner response
     */
    public static PlanResponse insertTaskAtPosition(final PlanResponse plan, final Task newTask, final int position) {
        // The plan must already hold at least one task. Ids are changed on the existing task
        // objects, since the copied list shares them with the old one.
        Preconditions.checkNotNull(plan, "plan must not be null");
        Preconditions.checkNotEmpty(plan.getTasks(), "tasks must not be empty");
        Preconditions.checkNotNull(newTask, "newTask must not be null");

        final List<Task> updated = new ArrayList<>(plan.getTasks());
        final int size = updated.size();

        // position == size appends; with 3 tasks, position 3 gives the new task id 4.
        if (position < 0 || position > size) {
            throw new IllegalArgumentException("Position must be in range [0, " + size + "], but was " + position);
        }

        // Increment all IDs at or after the insertion position
        for (int i = position; i < size; i++) {
            final var t = updated.get(i);
            // Null entries are kept and left unchanged.
            if (t != null) {
                t.setId(t.getId() + 1);
            }
        }

        // New task ID = position + 1 (since it takes the place at this index)
        newTask.setId(position + 1);
        updated.add(position, newTask);

        // The same plan instance is changed and returned.
        plan.setTasks(updated);
        return plan;
    }

    /**
     * Create a Task object based on parameter data.
     *
     * @param step      Long
     * @param agent     String
     * @param goal      String
     * @param reasoning String
     * @return Task
     */
    static Task createTask(final Long step, final String agent, final String goal, final String reasoning) {
        final var task = new Task();
        // The Long is narrowed to int, so values outside the int range do not keep their value.
        task.setId(step.intValue());
        task.setAgent(agent);
        task.setGoal(goal);
        task.setReasoning(reasoning);
        return task;
    }

    /**
     * Retrieve from the plan response passed, the task at the step position passed.
     *
     * @param step         Long
     * @param planResponse PlanResponse
     * @return Task
     */
    static Task retrieveTask(final Long step, final PlanResponse planResponse) {
        Preconditions.checkNotNull(planResponse);
        Preconditions.checkNotNull(step);

        Task task = null;

        try {
            // step is used as a 0-based list index.
            task = planResponse.getTasks().get(step.intValue());
        } catch (Exception e) {
            LOGGER.error("No task for index {}. Available tasks are: {}", step, planResponse.getTasks());
            throw new IllegalArgumentException("No task for index " + step + ". " + e.getMessage(), e.getCause());
        }

        return task;
    }
}
