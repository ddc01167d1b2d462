// Stand-in for the LLM (a model service is not had here): a Spring AI ChatModel that answers each
// call with the next reply its caller queued, and keeps each prompt and the names of the tools
// offered with it, so a run can show what the model was asked.
package alremex.chat.llm;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;

public class QueuedChatModel implements ChatModel {

    private final Queue<String> replies = new ConcurrentLinkedQueue<>();
    private final List<String> prompts = new CopyOnWriteArrayList<>();
    private final List<List<String>> toolNames = new CopyOnWriteArrayList<>();

    public void queue(String... replies) {
        this.replies.addAll(List.of(replies));
    }

    public List<String> prompts() {
        return prompts;
    }

    public List<List<String>> toolNames() {
        return toolNames;
    }

    @Override
    public ChatResponse call(Prompt prompt) {
        prompts.add(prompt.getContents());
        toolNames.add(prompt.getOptions() instanceof ToolCallingChatOptions options
                ? options.getToolCallbacks().stream().map(tool -> tool.getToolDefinition().name()).toList()
                : List.of());
        String reply = replies.poll();
        if (reply == null) {
            throw new IllegalStateException("No reply queued for prompt: " + prompt.getContents());
        }
        return new ChatResponse(List.of(new Generation(new AssistantMessage(reply))));
    }
}
