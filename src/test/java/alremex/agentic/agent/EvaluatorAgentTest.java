/*
 * Checks an evaluator agent from end to end. A JSON verdict is queued on the model, and a request
 * is sent to the evaluator with a writer's name as its sender. The test then reads the writer's
 * topic directly and checks the record's key, the parsed verdict and feedback, the sender and the
 * conversation id.
 */
package alremex.agentic.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.data.transfer.messaging.Evaluation;
import alremex.agentic.data.transfer.messaging.EvaluationMessage;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageConverter;
import alremex.agentic.data.transfer.messaging.MessageUtil;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class EvaluatorAgentTest extends AgenticTestSupport {

    @Test
    void sendsTheModelEvaluationToTheSender() {
        EvaluatorAgent agent = named("evaluator", new EvaluatorAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "The answer names a city"));
        // The single queued reply is what the evaluator's model call returns; its evaluation and
        // feedback keys are checked against the received message below.
        model.queue("{\"evaluation\": \"NEEDS_IMPROVEMENT\", \"feedback\": \"Name the city\"}");
        Message request = request(agent.getName(), "It will rain");
        // No writer component is built; the answer is read from the raw topic named after the
        // sender instead.
        request.setFrom("writer" + suffix);
        String conversationId = send(request);

        // The topic is read from its start, so the record is matched on this conversation's id
        // inside its JSON value.
        ConsumerRecord<String, String> rec = awaitRecord("writer" + suffix, r -> r.value().contains(conversationId));

        // The record key is the ModalType name.
        assertEquals("EVALUATOR", rec.key());
        // Read as EvaluationMessage so the evaluation field is restored.
        EvaluationMessage evaluation = MessageConverter.toMessage(rec.value(), EvaluationMessage.class);
        assertEquals(Evaluation.NEEDS_IMPROVEMENT, evaluation.getEvaluation());
        assertEquals("Name the city", evaluation.getContentAsString());
        assertEquals(agent.getName(), evaluation.getFrom());
        assertEquals(conversationId, MessageUtil.conversationId(evaluation));
    }
}
