package alremex.agentic.data.transfer.modal;

/**
 * Modality of a component's input or output. Its name is the key of every record sent on a
 * component topic, and the listener reads it back with {@code ModalType.valueOf(key)}.
 */
public enum ModalType {
    TEXT,
    STRUCTURED,
    EVALUATOR
}
