/*
 * Answers a prompt with retrieved context: it builds a query from the prompt and conversation,
 * turns the optional filter map into an expression, retrieves documents with or without that
 * expression, and renders them into one text block.
 */
package alremex.agentic.rag;

import java.util.List;
import java.util.Map;

import alremex.agentic.data.transfer.messaging.Message;
import alremex.rag.retriever.DocumentRetrieverService;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.document.Document;
import org.springframework.stereotype.Service;

@Service("ragService")
public class RagServiceImpl implements RagService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RagServiceImpl.class);

    private final DocumentRetrieverService documentRetrieverService;

    public RagServiceImpl(final DocumentRetrieverService documentRetrieverService) {
        this.documentRetrieverService = documentRetrieverService;
    }

    @Override
    public String augment(final String prompt, final List<Message> conversation) {
        Preconditions.checkNotEmpty(prompt);
        // An empty map makes buildExpression return null, so this path always uses unfiltered
        // retrieval.
        return augment(prompt, conversation, Map.of());
    }

    @Override
    public String augment(final String prompt, final List<Message> conversation, final Map<String, Object> filter) {
        Preconditions.checkNotEmpty(prompt);

        final var query = RagQueryHelper.buildQuery(prompt, conversation);
        final var expression = RagFilterExpressionHelper.buildExpression(filter);

        final List<Document> documents;
        // A null expression means the filter was null or empty; a map with more than four entries
        // has already failed in buildExpression.
        if (expression != null) {
            documents = documentRetrieverService.retrieve(query, expression);
        } else {
            documents = documentRetrieverService.retrieve(query);
        }

        final var context = RagContextComposerHelper.compose(documents);
        // compose always returns at least its header text, even when there are no documents.
        Preconditions.checkNotEmpty(context);

        LOGGER.trace("RAG context: {}", context);
        return context;
    }

}
