/*
 * Tests the conversation service directly. It covers per-component state (step, status, reply-to
 * and free values) kept under a conversation id and a component name, and conversion of stored
 * values on read. It also covers message ordering, typed reads of stored objects, and addMessage
 * from two threads at once.
 */
package alremex.agentic.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.data.transfer.messaging.Evaluation;
import alremex.agentic.data.transfer.messaging.EvaluationMessage;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.pattern.orchestrator.PlanResponse;
import alremex.agentic.pattern.orchestrator.Task;

import org.junit.jupiter.api.Test;

class ConversationServiceImplTest extends AgenticTestSupport {

    private final String id = "conversation" + suffix;

    @Test
    void keepsStepStatusReplyToAndValuesPerComponent() {
        // A component with nothing stored reads as step 0 and NOT_STARTED.
        assertEquals(0L, conversations.getComponentConversationStep(id, "planner"));
        assertEquals(ConversationStatus.NOT_STARTED, conversations.getComponentConversationStatus(id, "planner"));
        conversations.updateComponentConversationStep(id, "planner", 3L);
        conversations.updateComponentConversationStatus(id, "planner", ConversationStatus.RUNNING);
        conversations.updateComponentConversationReplyTo(id, "planner", "caller");

        assertEquals(3L, conversations.getComponentConversationStep(id, "planner"));
        assertEquals(ConversationStatus.RUNNING, conversations.getComponentConversationStatus(id, "planner"));
        assertEquals("caller", conversations.getComponentConversationReplyTo(id, "planner"));
        // State is per component: worker is untouched by planner's updates.
        assertEquals(ConversationStatus.NOT_STARTED, conversations.getComponentConversationStatus(id, "worker"));
    }

    @Test
    void readsUnknownStatusAsNotStartedAndConvertsStoredValues() {
        // "PAUSED" stored under the status key is not a known status, so it reads back as
        // NOT_STARTED.
        conversations.setValue(id, "c", "status", "PAUSED");
        conversations.setValue(id, "c", "int", 7);
        conversations.setValue(id, "c", "text", "42");
        conversations.setValue(id, "c", "word", "many");

        assertEquals(ConversationStatus.NOT_STARTED, conversations.getComponentConversationStatus(id, "c"));
        // Reads convert where they can: 7 becomes 7L and "42" parses to 42L. "many" cannot parse,
        // and an int asked for as a String gives null rather than an exception.
        assertEquals(7L, conversations.getValue(id, "c", "int", Long.class));
        assertEquals(42L, conversations.getValue(id, "c", "text", Long.class));
        assertNull(conversations.getValue(id, "c", "word", Long.class));
        assertNull(conversations.getValue(id, "c", "int", String.class));
    }

    @Test
    void returnsMessagesByTimestampAndStoredObjectsAsThemselves() {
        // Messages are added out of order (300, 100, 200), so the sorted read-back shows ordering
        // by timestamp, not by insertion.
        for (long time : new long[] {300, 100, 200}) {
            Message message = MessageFactory.createAssistant(id, "at" + time, "content");
            message.setTimeStamp(time);
            conversations.addMessage(message);
        }
        EvaluationMessage evaluation = MessageFactory.createAssistantEvaluationMessage(id, "judge", "Fine", Evaluation.PASS, null);
        evaluation.setTimeStamp(400);
        conversations.addMessage(evaluation);
        Task task = new Task();
        task.setId(1);
        task.setGoal("Draft");
        task.setAgent("writer");
        PlanResponse plan = new PlanResponse();
        plan.setAnalysis("One step");
        plan.setTasks(List.of(task));
        conversations.setValue(id, "orchestrator", "plan", plan);

        Conversation conversation = conversations.conversation(id);
        assertEquals(List.of("at100", "at200", "at300", "judge"), conversation.getMessages().stream().map(Message::getFrom).toList());
        // createdAt and updatedAt come from the earliest and latest timestamps: 100, and 400 from
        // the evaluation.
        assertEquals(100, conversation.getCreatedAt());
        assertEquals(400, conversation.getUpdatedAt());
        // The cast holds because the evaluation comes back as an EvaluationMessage, with its
        // verdict kept.
        EvaluationMessage read = (EvaluationMessage) conversation.getMessages().getLast();
        assertEquals(Evaluation.PASS, read.getEvaluation());
        // A stored PlanResponse comes back equal to the one that was set.
        assertEquals(plan, conversations.getValue(id, "orchestrator", "plan", PlanResponse.class));
    }

    @Test
    void keepsEveryMessageAddedAtTheSameTime() {
        // Two writers add 20 messages each at the same time, and all 2 × 20 = 40 must be kept.
        CompletableFuture.allOf(IntStream.range(0, 2).mapToObj(writer -> CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 20; i++) {
                conversations.addMessage(MessageFactory.createAssistant(id, "writer" + writer, "message " + i));
            }
        })).toArray(CompletableFuture[]::new)).join();

        assertEquals(40, conversations.conversation(id).getMessages().size());
    }
}
