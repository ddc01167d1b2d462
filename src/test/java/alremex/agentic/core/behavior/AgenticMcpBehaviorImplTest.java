/*
 * Runs a filesystem MCP server as a node child process over stdio and registers its client in
 * DynamicMcpRegistry under a test name. Two TextAgents then answer the same question. The one
 * whose skill value is that registered name has the server's tools offered in its model call; the
 * one without gets none. The end checks that getTools merges skills naming the same server and
 * skips a name that was never registered.
 */
package alremex.agentic.core.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
import java.util.List;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.agent.TextAgent;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.mcp.registry.DynamicMcpRegistry;

import org.junit.jupiter.api.Test;

class AgenticMcpBehaviorImplTest extends AgenticTestSupport {

    @Test
    void callsTheModelWithTheToolsOfTheNamedServerOnlyForToolSkills() throws InterruptedException {
        // The filesystem MCP server that .ci/run installs with npm ci, over stdio, serving target/.
        Path root = Path.of("").toAbsolutePath();
        // The arguments are the server script and, as the directory it serves, the build's target
        // folder.
        ServerParameters server = ServerParameters.builder("node")
                .args(root.resolve("node_modules/@modelcontextprotocol/server-filesystem/dist/index.js").toString(),
                        root.resolve("target").toString())
                .build();
        // Try-with-resources closes the client even when an assertion fails.
        try (McpSyncClient client = McpClient.sync(new StdioClientTransport(server, McpJsonMapper.getDefault())).build()) {
            // The MCP handshake must finish before tools can be listed or used.
            client.initialize();
            CONTEXT.getBean(DynamicMcpRegistry.class).register("files" + suffix, client);
            List<String> serverTools = client.listTools().tools().stream().map(McpSchema.Tool::name).toList();
            TextAgent withTools = named("tools", new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                    skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "List the build output"),
                    skill("files", "files", "files" + suffix));
            TextAgent plain = named("no-tools", new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                    skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "List the build output"));
            model.queue("classes and test-classes", "I cannot look");

            // Awaiting each answer before the next send keeps the model's tool lists in order:
            // index 0 for withTools, index 1 for plain.
            awaitMessage(send(request(withTools.getName(), "What is in the build output?")), from(withTools.getName()));
            awaitMessage(send(request(plain.getName(), "What is in the build output?")), from(plain.getName()));

            assertTrue(serverTools.contains("list_directory"), serverTools.toString());
            assertEquals(serverTools, model.toolNames().get(0));
            assertEquals(List.of(), model.toolNames().get(1));
            // A server named twice gives its tools once; an unregistered name gives none.
            assertEquals(serverTools.size(), mcp.getTools("twice", List.of(skill("a", "a", "files" + suffix),
                    skill("b", "b", "files" + suffix), skill("c", "c", "nowhere" + suffix))).size());
        }
    }
}
