package alremex.agentic.core;

/**
 * Enumeration of the structural types that can participate in the Alremex agentic flow component family.
 *
 * <p>These identifiers can be declared via the {@link AgentSkillPredefined#AGENTIC_FLOW_COMPONENT_TYPE agentic flow
 * component type skill} to distinguish actual agents (Evaluator, Structured, Text or UserProxy) from workflow patterns.</p>
 */
public enum AgenticFlowComponentType {
    /**
     * The first six constants are agents; CHAIN_WORKFLOW onward are the workflow patterns named in
     * the class description.
     */
    EVALUATOR_AGENT,
    STRUCTURED_AGENT,
    STRUCTURED_INPUT_AGENT,
    STRUCTURED_OUTPUT_AGENT,
    TEXT_AGENT,
    USER_PROXY_AGENT,
    CHAIN_WORKFLOW,
    PARALLELIZATION_WORKFLOW,
    ROUTING_WORKFLOW,
    ORCHESTRATOR_WORKERS,
    EVALUATOR_OPTIMIZER
}
