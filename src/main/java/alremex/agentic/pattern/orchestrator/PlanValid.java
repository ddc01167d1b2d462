/*
 * Holds a Boolean verdict and a text reason as one immutable record.
 */
package alremex.agentic.pattern.orchestrator;

public record PlanValid(Boolean yesNoAnswer, String reason) {
}
