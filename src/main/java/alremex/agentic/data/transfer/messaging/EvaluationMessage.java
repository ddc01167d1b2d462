package alremex.agentic.data.transfer.messaging;

/**
 * A message carrying an evaluator's verdict; its content is the evaluator's feedback.
 */
public class EvaluationMessage extends Message {

    private Evaluation evaluation;

    public Evaluation getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(Evaluation evaluation) {
        this.evaluation = evaluation;
    }
}
