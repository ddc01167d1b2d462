// Replacement for the alremex LLM provider settings (not served by any registry): the model an
// agent asks for, sent as the chat options' model.
package alremex.chat.llm;

public record Provider(String model) {
}
