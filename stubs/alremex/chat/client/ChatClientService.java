// Replacement for the alremex chat client service (not served by any registry): prompts the model
// through Spring AI's ChatClient, with the provider's model as option and, when given, MCP tools.
// Every caller passes the conversation id first and the prompt second.
package alremex.chat.client;

import java.util.List;

import alremex.chat.llm.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.tool.ToolCallback;

public class ChatClientService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatClientService.class);

    private final ChatClient chatClient;

    public ChatClientService(ChatModel chatModel) {
        this.chatClient = ChatClient.create(chatModel);
    }

    public String promptCallContent(String prompt, Provider provider) {
        return request(prompt, provider).call().content();
    }

    public String promptCallContent(String conversationId, String prompt, Provider provider) {
        LOGGER.debug("[{}] Prompting {}", conversationId, provider.model());
        return promptCallContent(prompt, provider);
    }

    public String promptCallContent(String conversationId, String prompt, Provider provider, List<ToolCallback> tools) {
        LOGGER.debug("[{}] Prompting {} with {} tool(s)", conversationId, provider.model(), tools.size());
        return request(prompt, provider).toolCallbacks(tools).call().content();
    }

    public <T> T promptCallEntity(String prompt, Provider provider, Class<T> responseClass) {
        return request(prompt, provider).call().entity(responseClass);
    }

    private ChatClient.ChatClientRequestSpec request(String prompt, Provider provider) {
        return chatClient.prompt().options(ChatOptions.builder().model(provider.model()).build()).user(prompt);
    }
}
