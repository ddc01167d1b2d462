/*
 * A mutable holder for a skill's id, name and description, implementing AgentSkill with plain
 * getters and setters.
 */
package alremex.agentic.core;

/**
 * The skill held by an agentic flow component: what callers hand to {@link AgentCard#setSkills}.
 */
public class AgenticFlowComponentSkill implements AgentSkill {

    /**
     * All three fields start null, and no setter checks its value.
     */
    private String id;
    private String name;
    private String description;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null", so a half-filled skill is visible in logs.
        return "AgenticFlowComponentSkill[id=" + id + ", name=" + name + ", description=" + description + "]";
    }
}
