/*
 * Defines a pattern that declares text input and text output but makes no chat call for whatever
 * it receives: each execution logs an error and hands back an empty assistant message in the same
 * conversation, named after this pattern.
 */
package alremex.agentic.pattern.parallelization;

import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.agentic.pattern.AbstractAgenticPattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelizationWorkflowPattern extends AbstractAgenticPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelizationWorkflowPattern.class);

    public ParallelizationWorkflowPattern(final AgenticChatBehavior chat, final AgenticTracingBehavior tracing, final AgenticMessagingBehavior messaging) {
        // Passes TEXT for both modal types to the base class, along with the three behaviors.
        super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT);
    }

    @Override
    public Message doExecute(final Message input) {
        LOGGER.error("Not yet implemented");
        // The conversation id header is copied from the input so the empty reply stays in the same
        // conversation.
        return MessageFactory.createEmpty(input.retrieveHeader(MessageHeader.CONVERSATION_ID), getName(), MessageRole.ASSISTANT);
    }

}
