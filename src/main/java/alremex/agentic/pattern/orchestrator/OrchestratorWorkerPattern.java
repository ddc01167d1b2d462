package alremex.agentic.pattern.orchestrator;

import java.util.List;

import alremex.agentic.agent.UserProxyAgent;
import alremex.agentic.core.AgenticFlowComponent;
import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.agentic.message.ConversationStatus;
import alremex.agentic.pattern.AbstractAgenticPattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator Worker Pattern. This pattern implements a workflow where an orchestrator plans
 * tasks and delegates them to worker agents.
 *
 * <p>Example:
 * <pre>{@code
 * OrchestratorWorkerPattern orchestratorPattern = new OrchestratorWorkerPattern(chatBehavior, tracingBehavior, messagingBehavior);
 * Message response = orchestratorPattern.doExecute(inputMessage);
 * }</pre>
 */
public class OrchestratorWorkerPattern extends AbstractAgenticPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrchestratorWorkerPattern.class);
    /**
     * Per-conversation keys for the original request, the current plan and the accumulated task
     * outputs. The plan can grow when human tasks are inserted.
     */
    private static final String INPUT_SUFFIX = "orchestrator-worker-input";
    private static final String PLAN_RESPONSE_SUFFIX = "orchestrator-worker-plan-response";
    private static final String OUTPUT_TASKS_SUFFIX = "orchestrator-worker-output-tasks";

    /**
     * Instantiates a new Orchestrator worker pattern.
     *
     * @param chat      the chat behavior
     * @param tracing   the tracing behavior
     * @param messaging the messaging behavior
     */
    public OrchestratorWorkerPattern(AgenticChatBehavior chat, AgenticTracingBehavior tracing, AgenticMessagingBehavior messaging) {
        super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT);
    }

    /**
     * Executes the orchestrator worker pattern by planning tasks and delegating them to worker agents.
     *
     * @param input The input message.
     * @return The output message.
     */
    @Override
    public Message doExecute(Message input) {
        String conversationId = MessageUtil.conversationId(input);
        ConversationStatus conversationStatus = getConversationStatus(conversationId);
        Message message = MessageFactory.createEmpty(conversationId, getName(), MessageRole.ASSISTANT);
        switch (conversationStatus) {
            case NOT_STARTED -> {
                // This branch always starts from 0 and ignores any stored step.
                Long step = 0L;
                PlanResponse planResponse = planTasks(input.getContentAsString());
                // replyTo is stored before the plan check, so both the running outcome and the
                // failed outcome keep it.
                updateConversationReplyTo(conversationId, MessageUtil.replyTo(input));
                if (PlanResponseUtils.properPlan(this, planResponse)) {
                    // The request and the plan must be stored before conductPlan, which reads them
                    // back. A new plan starts with an empty transcript.
                    setValue(conversationId, INPUT_SUFFIX, input.getContentAsString());
                    setValue(conversationId, PLAN_RESPONSE_SUFFIX, planResponse);
                    setValue(conversationId, OUTPUT_TASKS_SUFFIX, "");
                    message = conductPlan(conversationId, step);
                    // The stored step is the index of the next task to dispatch. The task just
                    // dispatched is step - 1.
                    step = step + 1;
                    updateConversationStep(conversationId, step);
                    updateConversationStatus(conversationId, ConversationStatus.RUNNING);
                } else {
                    LOGGER.error("[{}] No plan defined for input: {}", getName(), input);
                    updateConversationStatus(conversationId, ConversationStatus.FINISHED);
                    message.setContentAsString("No plan could be defined for given input");
                    assignRespondentInFinalMessage(conversationId, message);
                }
            }
            case RUNNING -> {
                Long step = getConversationStep(conversationId);
                // A reply arriving here answers the task at previousStep. Example: with 3 tasks, a
                // stored step of 3 means the last task was sent. Its reply is collected at index
                // 2, and the plan then completes.
                Long previousStep = step - 1;
                LOGGER.debug("[{}] Conversation running. Step: {} (prev. {})", getName(), step, previousStep);
                // The reply is collected before validating, so the validator judges progress that
                // includes it.
                collectTask(input, previousStep);
                PlanValid planValid = validatePlanForConversation(conversationId);
                if (Boolean.TRUE.equals(planValid.yesNoAnswer())) {
                    if (isPlanCompleted(conversationId, step)) {
                        String taskOutputs = getValue(conversationId, OUTPUT_TASKS_SUFFIX, String.class);
                        message = MessageFactory.createAssistant(conversationId, getName(), taskOutputs);
                        updateConversationStatus(conversationId, ConversationStatus.FINISHED);
                        assignRespondentInFinalMessage(conversationId, message);
                    } else {
                        message = conductPlan(conversationId, step);
                        step = step + 1;
                        updateConversationStep(conversationId, step);
                    }
                } else {
                    LOGGER.warn("[{}] No plan execution valid at step {}: {}", getName(), step, planValid.reason());
                    // The human task goes in at position step - 1, which is the same index
                    // re-dispatched below. The stored step is not advanced, so the human's reply
                    // is collected at previousStep on the next call.
                    introduceHumanInThePlan(conversationId, step, planValid.reason());
                    message = conductPlan(conversationId, previousStep);
                }
            }
            default -> {
            }
        }
        return message;
    }

    /**
     * Insert a new task for human intervention.
     *
     * @param conversationId The conversation id.
     * @param step           The current step.
     * @param reason         The reason for human intervention.
     */
    private void introduceHumanInThePlan(String conversationId, Long step, String reason) {
        String inputContent = getValue(conversationId, INPUT_SUFFIX, String.class);
        PlanResponse planResponse = getValue(conversationId, PLAN_RESPONSE_SUFFIX, PlanResponse.class);
        String taskOutputs = getValue(conversationId, OUTPUT_TASKS_SUFFIX, String.class);
        String introduceHumanInTheLoopPrompt = """
                Context
                - Original request:
                  %s

                - Plan being executed to achieve the original request:
                  %s

                - Plan progress so far:
                  %s

                - Problem identified in the last task of the plan progress:
                  %s

                Request
                 - To solve the problem and reconduct the plan, a human will get involved to solve the last task.
                 - Elaborate a message explaining to a human the problem and what is expected from him to solve the last task.
                 - Use in human-friendly syntax and with the same human language of the above "Original request".
                """.formatted(inputContent, planResponse, taskOutputs, reason);
        String humanMessage = chat.promptCallContent(introduceHumanInTheLoopPrompt, getProvider());
        // The task id is the current step and the agent is the user proxy. conductPlan sends such
        // tasks straight to that recipient instead of to a child. intValue assumes the step fits
        // in an int.
        Task humanTask = PlanResponseUtils.createTask(step, UserProxyAgent.NAME, humanMessage, humanMessage);
        int position = step.intValue() - 1;
        PlanResponse planResponseUpdated = PlanResponseUtils.insertTaskAtPosition(planResponse, humanTask, position);
        setValue(conversationId, PLAN_RESPONSE_SUFFIX, planResponseUpdated);
    }

    /**
     * Validates the plan execution for the conversation.
     *
     * @param conversationId The conversation id.
     * @return A PlanValid object indicating whether the plan is valid.
     */
    private PlanValid validatePlanForConversation(String conversationId) {
        String inputContent = getValue(conversationId, INPUT_SUFFIX, String.class);
        PlanResponse planResponse = getValue(conversationId, PLAN_RESPONSE_SUFFIX, PlanResponse.class);
        String taskOutputs = getValue(conversationId, OUTPUT_TASKS_SUFFIX, String.class);
        String planValidationPrompt = """
                Context
                - Original request:
                  %s

                - Plan being executed to achieve the original request:
                  %s

                - Plan progress so far:
                  %s

                Question to be solved
                - Is it OK to go ahead with the plan?
                - Answer the question in this JSON format:
                \\{
                "yesNoAnswer": "true if current progress is correct and plan can be executed, false if plan progress does not satisfies the plan execution",
                "reason": "The reason explaining the yesNoAnswer"
                \\}

                """.formatted(inputContent, planResponse, taskOutputs);
        PlanValid planValid = chat.promptCallEntity(planValidationPrompt, getProvider(), PlanValid.class);
        // A reply that maps to nothing counts as an invalid step, so a human is asked to solve it.
        if (planValid == null) {
            planValid = new PlanValid(false, "The progress of the last task could not be validated");
        }
        LOGGER.debug("[{}] Plan valid? {}", getName(), planValid.yesNoAnswer());
        return planValid;
    }

    /**
     * Plans the tasks based on the input.
     *
     * @param input The input message.
     * @return A PlanResponse containing the tasks and their assigned agents.
     */
    private PlanResponse planTasks(String input) {
        // The full agent list is logged only at trace level. At other levels only its size is
        // logged.
        List<String> availableAgents = listAvailableAgentsWithDescription();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[{}] Available agents: {}", getName(), availableAgents);
        } else {
            LOGGER.debug("[{}] Available agents: {}", getName(), availableAgents.size());
        }
        String planningPrompt = """
                - Request:
                  %s

                - Guidance on request:
                  %s

                - Call to action in 3 steps:
                1. Take your time to elaborate a plan decomposing the request in sequenced tasks.
                2. Select the most appropriate agent for every task. These are the available agents listed:
                %s.
                3. Return your response in this JSON format:
                \\{
                "analysis": "Explanation of the plan (or why no plan), focusing on how each each task serves the purpose of request.",
                "tasks": [
                    \\{
                    "id": "The id of the task, starting from 1 and incrementing by 1",
                    "goal": "A precise description of the task goal",
                    "agent": "The name of the agent executing the task",
                    "reasoning": "The reason why the agent is a fit on the task"
                    \\},
                    ...
                ]
                \\}
                """.formatted(input, systemPrompt(), availableAgents);
        // The result may be null or unusable, so the caller checks it with properPlan before
        // storing anything.
        PlanResponse planResponse = chat.promptCallEntity(planningPrompt, getProvider(), PlanResponse.class);
        LOGGER.debug("[{}] Plan defined? {}", getName(), planResponse != null);
        return planResponse;
    }

    /**
     * Checks if all the tasks in the plan are completed.
     *
     * @param conversationId The conversation id.
     * @param step           The current step.
     * @return True if the plan is completed, false otherwise.
     */
    private boolean isPlanCompleted(String conversationId, Long step) {
        boolean completed = false;
        PlanResponse planResponse = getValue(conversationId, PLAN_RESPONSE_SUFFIX, PlanResponse.class);
        if (planResponse != null) {
            List<Task> tasks = planResponse.getTasks();
            int taskCount = tasks.size();
            // step counts dispatched tasks, so completion requires that the reply to the last task
            // has arrived. A missing plan never counts as complete.
            if (step >= taskCount) {
                completed = true;
            }
            LOGGER.debug("[{}] {}/{} Task(s) completed. Is plan completed? {}", getName(), step, taskCount, completed);
        } else {
            LOGGER.error("[{}] No plan defined for input: {}. Nothing to complete", getName(), conversationId);
        }
        return completed;
    }

    /**
     * Conducts the plan by executing tasks.
     *
     * @param conversationId The conversation id.
     * @param step           The current step.
     * @return The message for the current task.
     */
    private Message conductPlan(String conversationId, Long step) {
        String inputContent = getValue(conversationId, INPUT_SUFFIX, String.class);
        PlanResponse planResponse = getValue(conversationId, PLAN_RESPONSE_SUFFIX, PlanResponse.class);
        String taskOutputs = getValue(conversationId, OUTPUT_TASKS_SUFFIX, String.class);
        // An empty or missing transcript is replaced, so the prompt never shows a blank progress
        // section.
        if (taskOutputs == null || taskOutputs.isEmpty()) {
            taskOutputs = "No progress yet.";
        }
        Task task = PlanResponseUtils.retrieveTask(step, planResponse);
        Message message;
        // For user-proxy tasks, the goal itself holds the human-facing message and is sent as is,
        // without going through a child.
        if (task.getAgent().equals(UserProxyAgent.NAME)) {
            message = MessageFactory.createAssistant(conversationId, getName(), task.getGoal(), UserProxyAgent.NAME);
        } else {
            // The agent name chosen by the planner must resolve to a child, because getName is
            // called on the result.
            AgenticFlowComponent agent = getChildren().get(task.getAgent());
            String inputForAgent = """
                    - Request:
                      %s

                    - Proposed plan:
                      %s

                    - Tasks involved in the plan:
                      %s

                    - Plan progress so far:
                      %s

                    - DO the following task ID %s: %s (%s)
                    """.formatted(inputContent, planResponse.getAnalysis(), planResponse.getTasks(), taskOutputs, task.getId(), task.getGoal(), task.getReasoning());
            message = MessageFactory.createAssistant(conversationId, getName(), inputForAgent, agent.getName());
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug("[{}] Executing task ID {} - {}: {} ({})...", getName(), task.getId(), task.getAgent(), task.getGoal(), task.getReasoning());
        } else {
            LOGGER.debug("[{}] Executing task ID {} - {}...", getName(), task.getId(), task.getAgent());
        }
        // Replies come back to this pattern, which collects them on its next call.
        MessageUtil.addReplyTo(message, getName());
        return message;
    }

    /**
     * Collects the output of a completed task.
     *
     * @param message       The message containing the task output.
     * @param stepCompleted The step number of the completed task.
     */
    private void collectTask(Message message, Long stepCompleted) {
        PlanResponse planResponse = getValue(message.retrieveHeader(MessageHeader.CONVERSATION_ID), PLAN_RESPONSE_SUFFIX, PlanResponse.class);
        String taskOutputs = getValue(message.retrieveHeader(MessageHeader.CONVERSATION_ID), OUTPUT_TASKS_SUFFIX, String.class);
        // On the first task there is no transcript yet, so it starts from an empty string.
        if (taskOutputs == null) {
            taskOutputs = "";
        }
        StringBuilder taskOutputsBuilder = new StringBuilder(taskOutputs);
        Task task = PlanResponseUtils.retrieveTask(stepCompleted, planResponse);
        LOGGER.debug("[{}] Collecting task ID {} - {}....", getName(), task.getId(), task.getAgent());
        // Each entry reads "Task ID #2 - <agent>:", followed by the output and a blank line. The
        // whole transcript feeds later prompts and becomes the final answer.
        taskOutputsBuilder.append("Task ID #").append(task.getId()).append(" - ").append(task.getAgent()).append(": ").append("\n");
        taskOutputsBuilder.append(message.getContentAsString()).append("\n\n");
        LOGGER.debug("[{}] Collected task ID {} - {}", getName(), task.getId(), task.getAgent());
        setValue(message.retrieveHeader(MessageHeader.CONVERSATION_ID), OUTPUT_TASKS_SUFFIX, taskOutputsBuilder.toString());
    }

}
