/*
 * Contract for checking whether an agent's skills include tool skills and for turning them into
 * tool callbacks.
 */
package alremex.agentic.core.behavior;

import java.util.Collection;
import java.util.List;

import alremex.agentic.core.AgentSkill;

import org.springframework.ai.tool.ToolCallback;

public interface AgenticMcpBehavior {

    boolean hasTools(String name, Collection<AgentSkill> skills);

    List<ToolCallback> getTools(String name, Collection<AgentSkill> skills);
}
