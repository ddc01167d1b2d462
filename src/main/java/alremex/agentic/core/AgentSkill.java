package alremex.agentic.core;

/**
 * Represents a skill that can be assigned to an {@link AgenticFlowComponent}.
 *
 * <p>Skills describe the capabilities exposed by an agent and provide information used publicly
 * in the agent card and internally to orient agent behavior (e.g., system prompts, etc.).
 * Each skill has an identifier and optionally human-readable metadata.</p>
 *
 * <h2>Skill identifiers</h2>
 * Predefined skill identifiers are listed in {@link AgentSkillPredefined};
 * custom skills may use any other string id.
 */
public interface AgentSkill {

    /**
     * Retrieves the unique identifier of this skill.
     *
     * @return the skill id
     */
    String getId();

    /**
     * Sets the unique identifier of this skill.
     *
     * @param id the skill id to assign
     */
    void setId(String id);

    /**
     * Retrieves the name of this skill.
     *
     * @return the name of the skill
     */
    String getName();

    /**
     * Sets the name of this skill.
     *
     * @param name the name of the skill
     */
    void setName(String name);

    /**
     * Retrieves the description of this skill, providing the agent card and human-readable metadata
     * and internally oriented configuration details to the agent.
     *
     * @return the skill description text
     */
    String getDescription();

    /**
     * Sets the description of this skill.
     *
     * @param description the skill description text
     */
    void setDescription(String description);
}
