/*
 * Renders retrieved documents as one prompt-ready text block: a fixed header, then a numbered
 * snippet per document with its metadata on one line followed by its text, or a placeholder line
 * when the list is null or empty. Chunk bookkeeping keys are dropped from the metadata line.
 */
package alremex.agentic.rag;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.document.Document;

/**
 * Helper class for composing the context from a list of documents, to be used in RAG operations.
 */
final class RagContextComposerHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RagContextComposerHelper.class);

    /**
     * Metadata keys left out of the rendered metadata line.
     */
    private static final String CHUNK_INDEX_KEY = "chunk_index";
    private static final String TOTAL_CHUNKS_KEY = "total_chunks";
    private static final String PARENT_DOCUMENT_ID_KEY = "parent_document_id";

    private RagContextComposerHelper() {
    }

    static String compose(final List<Document> docs) {
        final StringBuilder sb = new StringBuilder("Augmented Context (each item is a document snippet with metadata and content):");
        sb.append("\n");

        if (docs != null && !docs.isEmpty()) {

            int i = 1;
            for (Document doc : docs) {
                // Non-text documents, and text documents whose text is null, both show "(N/A)" as
                // their content.
                final String content = doc.isText() ? doc.getText() : "(N/A)";
                final String docSnippet = """
                        - Document snippet #%s
                          Metadata:
                          %s
                          Content:
                          %s
                        """.formatted(i, composeMetadata(doc.getMetadata()), (content == null ? "(N/A)" : content));

                sb.append(docSnippet);
                sb.append("\n");

                i++;
                LOGGER.trace("Document snippet content: {}", docSnippet);
            }

            // i started at 1 and was bumped once per document, so i - 1 is the document count,
            // e.g. 3 after three snippets.
            LOGGER.debug("Document snippet(s): {}", i - 1);

        } else {
            sb.append("No augmented context available.");
        }

        return sb.toString();
    }

    private static String composeMetadata(final Map<String, Object> md) {
        // Output starts with a space and entries are separated by " | "; e.g. {source=a.pdf,
        // chunk_index=2, page=4} renders as " source: a.pdf | page: 4" plus a newline, in the
        // map's iteration order.
        final StringBuilder sb = new StringBuilder(" ");
        boolean first = true;
        for (Map.Entry<String, Object> entry : md.entrySet()) {
            final String key = entry.getKey();

            if (key.equals(CHUNK_INDEX_KEY) || key.equals(TOTAL_CHUNKS_KEY) || key.equals(PARENT_DOCUMENT_ID_KEY)) {
                LOGGER.trace("Skipping metadata key: {}", key);
                continue;
            }

            if (first) {
                first = false;
            } else {
                sb.append(" | ");
            }
            sb.append(entry.getKey()).append(": ").append(entry.getValue());
        }

        sb.append("\n");
        return sb.toString();
    }
}
