package alremex.agentic.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import alremex.chat.llm.Provider;

/**
 * Represents a card describing the capabilities, skills and children of an agent composite in agentic workflows.
 *
 * <p>An {@code AgentCard} captures the metadata of an agent composite that may contain child agents.
 * It also describes the supported input/output modalities, the provider information, and the skills
 * assigned to the agent composite.</p>
 *
 * <h2>Key capabilities</h2>
 * <ul>
 *   <li>Composite pattern: an agent composite can hold children ({@link #getChildren()})</li>
 *   <li>Skill configuration: skills define system prompts, RAG enablement and flow chaining</li>
 *   <li>Modality negotiation: default input/output modes exposed to clients</li>
 * </ul>
 */
public interface AgentCard {

    /**
     * Retrieves the map of child components managed by this agent composite.
     *
     * @return a map from child name to {@link AgenticFlowComponent}
     */
    Map<String, AgenticFlowComponent> getChildren();

    /**
     * Retrieves the name of the agent composite.
     *
     * @return the agent composite name
     */
    String getName();

    /**
     * Sets the name of the agent composite.
     *
     * @param name the agent composite name
     */
    void setName(String name);

    /**
     * Retrieves the human-readable description of the agent composite.
     *
     * @return the description text
     */
    String getDescription();

    /**
     * Sets the human-readable description of the agent composite.
     *
     * @param description the description text
     */
    void setDescription(String description);

    /**
     * Returns the skills assigned to this agent composite.
     *
     * <p>Skills are used to capture system prompt, RAG behavior and flow chaining.</p>
     *
     * @return a collection of {@link AgentSkill}
     */
    Collection<AgentSkill> getSkills();

    /**
     * Assigns skills to this agent composite.
     *
     * @param skills the skills to assign
     */
    void setSkills(Collection<AgentSkill> skills);

    /**
     * Retrieves the provider information.
     *
     * @return the provider
     */
    Provider getProvider();

    /**
     * Sets provider information.
     *
     * @param provider the provider settings to apply
     */
    void setProvider(Provider provider);

    /**
     * Returns the default input modes supported by this agent composite.
     *
     * <p>These modes are used by the Agent Card to describe how inputs can be provided
     *
     * @return a list of input mode identifiers
     */
    List<String> getDefaultInputModes();

    /**
     * Returns the default output modes produced by this agent composite.
     *
     * <p>These modes describe how the response is expected to be returned to clients.</p>
     *
     * @return a list of output mode identifiers
     */
    List<String> getDefaultOutputModes();
}
