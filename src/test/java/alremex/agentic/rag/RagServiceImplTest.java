/*
 * Tests retrieval-augmented prompting against the VectorStore and RagService beans of the shared
 * test context. One test asks the same question of two TextAgents, one with the RAG_ENABLED skill
 * and one without, then reads the prompts the model recorded. The other test calls augment
 * directly with metadata filters of one to five keys.
 */
package alremex.agentic.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.agent.TextAgent;
import alremex.agentic.core.AgentSkillPredefined;

import org.junit.jupiter.api.Test;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.VectorStore;

class RagServiceImplTest extends AgenticTestSupport {

    private final VectorStore store = CONTEXT.getBean(VectorStore.class);
    private final RagService ragService = CONTEXT.getBean(RagService.class);

    @Test
    void appendsTheRetrievedContextToThePromptOnlyWhenRagIsEnabled() throws InterruptedException {
        String fact = "Pump" + suffix + " valves open at seven bar";
        store.add(List.of(new Document(fact, Map.of("source", "manual" + suffix))));
        String question = "When do pump" + suffix + " valves open?";
        TextAgent withRag = named("rag", new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Answer from the manual"),
                skill(AgentSkillPredefined.RAG_ENABLED.id(), "rag", "true"));
        TextAgent withoutRag = named("plain", new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Answer from the manual"));
        model.queue("At seven bar", "I do not know");

        // Waiting for the first agent's reply before sending to the second keeps model.prompts()
        // in order: index 0 is the RAG agent's prompt and index 1 the plain agent's.
        awaitMessage(send(request(withRag.getName(), question)), from(withRag.getName()));
        awaitMessage(send(request(withoutRag.getName(), question)), from(withoutRag.getName()));

        String augmented = model.prompts().get(0);
        int context = augmented.indexOf("Augmented Context");
        // The question must come before the "Augmented Context" marker and the fact after it. A
        // missing marker gives -1, which fails the first comparison.
        assertTrue(augmented.indexOf(question) < context && augmented.indexOf(fact, context) > 0, augmented);
        assertTrue(augmented.contains("source: manual" + suffix), augmented);
        assertFalse(model.prompts().get(1).contains("Augmented Context"), model.prompts().get(1));
    }

    @Test
    void filtersOnEveryEntryOfOneToFourAndRefusesFive() {
        // "hit" matches all four entries; each "offX" differs from it only in entry X.
        String value = "v" + suffix;
        List<String> keys = List.of("a", "b", "c", "d");
        // With a null differing key, every entry holds value, so "hit" passes any filter.
        store.add(List.of(document("hit", keys, value, null)));
        for (String key : keys) {
            store.add(List.of(document("off" + key, keys, value, key)));
        }
        Map<String, Object> filter = new LinkedHashMap<>();
        // Each pass adds one more key, so the filter grows from a alone to a through d.
        for (int n = 1; n <= 4; n++) {
            filter.put(keys.get(n - 1), value);
            String context = ragService.augment("Which documents?", List.of(), filter);

            // A limit of -1 keeps trailing empty parts, so the part count minus one is the number
            // of snippet markers. For n = 2, only hit, offc and offd match, which gives 3 = 5 - 2.
            assertEquals(5 - n, context.split("Document snippet #", -1).length - 1, context);
            assertTrue(context.contains("hit"), context);
            for (int k = 0; k < 4; k++) {
                // offX still matches only while its differing key is not yet in the filter, that
                // is, while its index k is at least n.
                assertEquals(k >= n, context.contains("off" + keys.get(k)), context);
            }
        }
        filter.put("e", value);
        // The test expects a fifth key, "e", to be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ragService.augment("Which documents?", List.of(), filter));
    }

    private static Document document(String text, List<String> keys, String value, String differing) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        for (String key : keys) {
            metadata.put(key, key.equals(differing) ? "other" : value);
        }
        return new Document(text, metadata);
    }
}
