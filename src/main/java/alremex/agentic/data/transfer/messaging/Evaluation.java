package alremex.agentic.data.transfer.messaging;

/**
 * Verdict an evaluator gives on a proposed answer.
 */
public enum Evaluation {
    PASS,
    NEEDS_IMPROVEMENT,
    FAIL
}
