package alremex.agentic.core;

/**
 * Creates a new instance of {@link AgenticFlowComponentSkill} based on the provided {@link AgentSkill}.
 * <p>
 * This class is a package-private utility class.
 */
final class AgentSkillHelper {
    private AgentSkillHelper() {
    }

    /**
     * Copies only id, name and description into a new AgenticFlowComponentSkill. A null skill
     * throws NullPointerException.
     */
    static AgenticFlowComponentSkill composeNativeSkill(AgentSkill skill) {
        AgenticFlowComponentSkill skillNative = new AgenticFlowComponentSkill();
        skillNative.setDescription(skill.getDescription());
        skillNative.setName(skill.getName());
        skillNative.setId(skill.getId());
        return skillNative;
    }
}
