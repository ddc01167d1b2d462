package alremex.agentic.core;

/**
 * Predefined skill identifiers used to configure an agent's behavior, RAG behavior, etc.
 */
public enum AgentSkillPredefined {

    /**
     * The agent's system prompt, carried in the skill description.
     */
    SYSTEM_PROMPT("system_prompt"),
    /**
     * Each string is matched exactly against declared skill ids, so renaming one changes which
     * configured skills are found.
     */
    STRUCTURED_INPUT("structured_input"),
    STRUCTURED_OUTPUT("structured_output"),
    POST_EXECUTION_NOTIFICATION_QUEUE_NAME("post_execution_notification_queue_name"),
    POST_EXECUTION_NOTIFICATION_STRUCTURE("post_execution_notification_structure"),
    RAG_STRUCTURED_METADATA_FILTER("rag_structured_metadata_filter"),
    /**
     * Its description is read as a boolean; anything other than "true", ignoring case, leaves RAG
     * disabled.
     */
    RAG_ENABLED("rag_enabled"),
    /**
     * The skill name holds the name of the next agent in the flow.
     */
    NEXT_AGENT_IN_FLOW("next_agent_in_flow"),

    /**
     * The agentic flow component type (see {@link AgenticFlowComponentType}).
     */
    AGENTIC_FLOW_COMPONENT_TYPE("agentic_flow_component_type"),

    /**
     * Marks the component as the first in the flow when declared.
     */
    FLOW_STARTER("flow_starter");

    private final String id;

    AgentSkillPredefined(final String id) {
        this.id = id;
    }

    /**
     * Lookups use this string rather than name(), which returns the constant name such as
     * RAG_ENABLED.
     */
    public String id() {
        return id;
    }

}
