/*
 * Turns an agent's skills into tool callbacks served by MCP clients. A skill counts as a tool
 * unless its id matches a predefined skill; the descriptions of tool skills are used as names to
 * look up clients in the dynamic registry, repeated clients are dropped while order is kept, and
 * the remaining clients are converted into callbacks. The name argument only labels log lines.
 * hasTools applies the same tool test but never consults the registry.
 */
package alremex.agentic.core.behavior;

import io.modelcontextprotocol.client.McpSyncClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.mcp.registry.DynamicMcpRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.mcp.SyncMcpToolCallbackProvider;
import org.springframework.ai.tool.ToolCallback;

public class AgenticMcpBehaviorImpl implements AgenticMcpBehavior {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgenticMcpBehaviorImpl.class);

    private final DynamicMcpRegistry dynamicMcpRegistry;

    public AgenticMcpBehaviorImpl(
            DynamicMcpRegistry dynamicMcpRegistry
    ) {
        this.dynamicMcpRegistry = dynamicMcpRegistry;
    }

    /**
     * Counts tool skills only to test for at least one, so an empty collection gives false; the
     * registry is not asked whether any client serves them.
     */
    @Override
    public boolean hasTools(String name, Collection<AgentSkill> skills) {
        int totalTools = 0;

        for (AgentSkill agentSkill : skills) {
            if (isToolSkill(agentSkill)) {
                totalTools++;
            } else {
                LOGGER.trace("[{}] Skipping from tool counting", name);
            }
        }

        return totalTools > 0;
    }

    @Override
    public List<ToolCallback> getTools(String name, Collection<AgentSkill> skills) {

        // Starts empty so that an agent with no linked clients gets an empty list rather than
        // null.
        List<ToolCallback> toolCallbacks = new ArrayList<>();

        Collection<McpSyncClient> mcpSyncClients = getMcpSyncClients(name, skills);
        if (mcpSyncClients.isEmpty()) {
            LOGGER.warn("[{}] No MCP client tools linked for this agent", name);
        } else {
            LOGGER.trace("[{}] Found {} MCP client tools linked for this agent", name, mcpSyncClients.size());
            // The callback provider is given a list, so the ordered set is copied into one,
            // keeping its order.
            List<McpSyncClient> mcpSyncClientsList = new ArrayList<>(mcpSyncClients);
            LOGGER.trace("[{}] Listed {} MCP client tools linked for this agent", name, mcpSyncClientsList.size());

            toolCallbacks = SyncMcpToolCallbackProvider.syncToolCallbacks(
                    mcpSyncClientsList);
            LOGGER.trace("[{}] Found {} tool callback(s)", name, toolCallbacks.size());
        }

        LOGGER.debug("[{}] Found {} tool(s) overall in {} MCP Clients", name, toolCallbacks.size(), mcpSyncClients.size());

        return toolCallbacks;
    }


    /**
     * The description of each tool skill, not its id or name, is what the registry is queried
     * with.
     */
    private Collection<String> getToolNames(String name, Collection<AgentSkill> skills) {
        Collection<String> toolNames = new ArrayList<>();

        for (AgentSkill agentSkill : skills) {
            if (isToolSkill(agentSkill)) {
                toolNames.add(agentSkill.getDescription());
            } else {
                LOGGER.trace("[{}] Skipping skill from tool names", name);
            }
        }

        return toolNames;
    }



    private Collection<McpSyncClient> getMcpSyncClients(String name, Collection<AgentSkill> skills) {

        // Stays the empty list when there are no tool names, in which case the registry is never
        // queried.
        Collection<McpSyncClient> mcpClients = Collections.emptyList();

        Collection<String> toolNames = getToolNames(name, skills);

        if (toolNames.isEmpty()) {
            LOGGER.warn("[{}] No tools defined for this agent", name);
        } else {

            Collection<McpSyncClient> mcpClientsRaw = dynamicMcpRegistry.get(toolNames);
            // Drops clients returned for more than one tool name while keeping first-seen order;
            // for example, two tool names served by the same client yield one client, so its tools
            // are not turned into callbacks twice.
            mcpClients = new LinkedHashSet<>(mcpClientsRaw); // Removes duplicates

            LOGGER.debug("[{}] {} MCP client(s) for {} tool(s) linked for this agent", name, mcpClients.size(), toolNames.size());
        }

        return mcpClients;
    }


    /**
     * A skill whose id equals the id of any predefined skill is not a tool; every other id is. A
     * null id throws on equals.
     */
    private static boolean isToolSkill(AgentSkill agentSkill) {

        String id = agentSkill.getId();

        boolean isTool = true;

        for (AgentSkillPredefined predefinedSkill: AgentSkillPredefined.values()) {

            if (id.equals(predefinedSkill.id())) {
                isTool = false;
            }
        }

        LOGGER.debug("Skill {} ({}) is a tool? {}", agentSkill.getName(), agentSkill.getId(), isTool);

        return isTool;
    }
}
