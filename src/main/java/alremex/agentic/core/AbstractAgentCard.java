package alremex.agentic.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import alremex.agentic.data.transfer.modal.ModalType;
import alremex.chat.llm.Provider;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class implementing the common {@link AgentCard} behavior shared by all agentic flow components.
 *
 * <p>It manages the agent's identity (name, description, provider), its supported input/output {@linkplain ModalType
 * modalities}, its collection of {@link #children} (e.g. sub-agents of a workflow) and the map of {@link AgentSkill
 * skills} assigned to it. Predefined skills ({@link AgentSkillPredefined}) carry the agent's system prompt and
 * configuration flags.</p>
 *
 * <p>Protected helpers expose convenience accessors for predefined skills such as the system prompt and RAG
 * enablement, and for children by position.</p>
 */

public abstract class AbstractAgentCard implements AgentCard {

    /**
     * Shared logger for adding children and retrieving predefined skills.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAgentCard.class);
    /**
     * Insertion-ordered map of child components keyed by their agent name.
     */
    private final Map<String, AgenticFlowComponent> children = new LinkedHashMap<>();
    /**
     * Name of this agent.
     */
    private String name;
    /**
     * Human-readable description of this agent's purpose.
     */
    private String description;
    /**
     * Provider backing this agent.
     */
    private Provider provider;
    /**
     * Modality supported as input by default; used to describe the modality of this agent via the agent card.
     */
    private final ModalType defaultInputMode;
    /**
     * Modality supported as output by default; used to describe the modality of this agent via the agent card.
     */
    private final ModalType defaultOutputMode;
    /**
     * Map of skills declared for this agent, keyed by their skill id.
     */
    private final Map<String, AgentSkill> skills = new LinkedHashMap<>();

    /**
     * Creates a new abstract agent card with the given default input and output modalities.
     *
     * @param defaultInputMode  the default input modality supported by this agent
     * @param defaultOutputMode the default output modality produced by this agent
     */
    public AbstractAgentCard(ModalType defaultInputMode, ModalType defaultOutputMode) {
        this.defaultInputMode = defaultInputMode;
        this.defaultOutputMode = defaultOutputMode;
    }

    /**
     * Adds a single child component, keyed by its name.
     *
     * @param child the {@link AgenticFlowComponent} to include
     */
    public void add(AgenticFlowComponent child) {
        // Each child's name is its key, so a child with the same name replaces the earlier one and
        // keeps that one's original position.
        LOGGER.debug("[{}] Adding child '{}'", name, child.getName());
        Preconditions.checkNotNull(child);
        children.put(child.getName(), child);
    }

    /**
     * Adds each of the given child components, keyed by their names.
     *
     * @param children the collection of {@link AgenticFlowComponent} instances to include
     */
    public void add(Collection<AgenticFlowComponent> children) {
        // Each element goes through add(child), so the per-child null check and logging apply to
        // every entry.
        Preconditions.checkNotNull(children);
        LOGGER.debug("[{}] Adding {} children", name, children.size());
        for (AgenticFlowComponent child : children) {
            add(child);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, AgenticFlowComponent> getChildren() {
        // This returns the live map, so changes made by the caller change this card's children.
        return this.children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        // AgenticFlowComponent overrides this method to start its topic listener after the name is
        // set.
        Preconditions.checkNotEmpty(name);
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
        Preconditions.checkNotEmpty(description);
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AgentSkill> getSkills() {
        // This is a live view, ordered by the first time each skill id was put.
        return this.skills.values();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSkills(Collection<AgentSkill> skills) {
        // Skills are merged rather than replaced. A new skill overwrites one with the same id, and
        // ids missing from the argument stay. Each skill is copied into an
        // AgenticFlowComponentSkill, so the card holds its own instances.
        Preconditions.checkNotEmpty(skills);
        for (AgentSkill skill : skills) {
            AgenticFlowComponentSkill skillNative = AgentSkillHelper.composeNativeSkill(skill);
            this.skills.put(skillNative.getId(), skillNative);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProvider(Provider provider) {
        Preconditions.checkNotNull(provider);
        this.provider = provider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDefaultInputModes() {
        // A new single-element list is built on each call, so callers may modify it without
        // touching the card.
        List<String> defaultInputModes = new ArrayList<>();
        defaultInputModes.add(this.defaultInputMode.name());
        return defaultInputModes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDefaultOutputModes() {
        List<String> defaultOutputModes = new ArrayList<>();
        defaultOutputModes.add(this.defaultOutputMode.name());

        return defaultOutputModes;
    }

    /**
     * Returns the system prompt configured as the {@link AgentSkillPredefined#SYSTEM_PROMPT} predefined skill; used
     * to set the system prompt for the agent.
     *
     * @return the system prompt, may be {@code null}
     */
    protected String systemPrompt() {
        // The SYSTEM_PROMPT skill must be declared; only its description may be null.
        return getPredefinedAgentSkill(AgentSkillPredefined.SYSTEM_PROMPT).getDescription();
    }

    /**
     * Returns whether Retrieval-Augmented Generation is enabled for this agent.
     *
     * <p>Backed by the {@link AgentSkillPredefined#RAG_ENABLED} predefined skill.</p>
     *
     * @return {@code true} when RAG is enabled, {@code false} otherwise
     */
    protected boolean isRagEnabled() {
        // The flag is parsed from the skill description. "true" in any letter case enables RAG,
        // and any other value, a missing description or a missing skill disables it.
        return getBooleanDescription(AgentSkillPredefined.RAG_ENABLED);
    }

    /**
     * Retrieves the skill associated with one of the predefined skills ids ({@link AgentSkillPredefined}).
     *
     * @param skillPredefined the predefined skill id to look up
     * @return the matching {@link AgentSkill}; may be {@code null} when not declared
     */
    protected AgentSkill getPredefinedAgentSkill(AgentSkillPredefined skillPredefined) {
        // The lookup uses the id string, so any skill whose id equals the predefined id counts as
        // that predefined skill.
        AgentSkill agentSkillPredefined = skills.get(skillPredefined.id());
        LOGGER.trace("[{}] Returning skill for {} ({}): {}", name, skillPredefined.name(), skillPredefined.id(), agentSkillPredefined);
        return agentSkillPredefined;
    }

    /**
     * Returns the child component at the given zero-based index, resolving the entry position within the insertion-ordered
     * {@link #children} map.
     *
     * @param i zero-based index of the child to retrieve
     * @return the child component at the given index
     * @throws java.util.NoSuchElementException when {@code i} is equal to or greater than the number of children
     */
    protected AgenticFlowComponent getChildAt(Long i) {
        // Linear walk in insertion order. With children a, b, c, an index of 1 returns b and an
        // index of 3 throws NoSuchElementException. A negative index makes skip throw
        // IllegalArgumentException.
        Map.Entry<String, AgenticFlowComponent> entry = children.entrySet().stream()
                .skip(i).findFirst().orElseThrow();
        final AgenticFlowComponent child = entry.getValue();
        LOGGER.trace("[{}] Returning child at index {}: {}", name, i, child.getName());
        return child;
    }


    /**
     * Returns the default output modality of this agent.
     *
     * @return the default output {@link ModalType}
     */
    public ModalType getDefaultOutputMode() {
        return defaultOutputMode;
    }


    /**
     * Resolves the {@code description} of the given predefined skill as a boolean flag.
     *
     * @param skillPredefined the predefined skill whose description should be resolved
     * @return the boolean value of the skill description; {@code false} when the skill is not declared
     */
    private boolean getBooleanDescription(AgentSkillPredefined skillPredefined) {
        boolean descriptionValue = false;
        AgentSkill agentSkill = getPredefinedAgentSkill(skillPredefined);
        if (agentSkill != null && agentSkill.getDescription() != null) {
            // Boolean.parseBoolean accepts only "true", ignoring case, so "TRUE" gives true while
            // "1" or "yes" give false.
            descriptionValue = Boolean.parseBoolean(agentSkill.getDescription());
        }
        return descriptionValue;
    }
}
