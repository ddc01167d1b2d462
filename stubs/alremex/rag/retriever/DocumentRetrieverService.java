// Replacement for the alremex document retriever service (not served by any registry): Spring AI's
// VectorStoreDocumentRetriever over the vector store it is given.
package alremex.rag.retriever;

import java.util.List;

import org.springframework.ai.document.Document;
import org.springframework.ai.rag.Query;
import org.springframework.ai.rag.retrieval.search.VectorStoreDocumentRetriever;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.filter.Filter;

public class DocumentRetrieverService {

    private final VectorStore vectorStore;

    public DocumentRetrieverService(VectorStore vectorStore) {
        this.vectorStore = vectorStore;
    }

    public List<Document> retrieve(Query query) {
        return VectorStoreDocumentRetriever.builder().vectorStore(vectorStore).build().retrieve(query);
    }

    public List<Document> retrieve(Query query, Filter.Expression filterExpression) {
        return VectorStoreDocumentRetriever.builder().vectorStore(vectorStore)
                .filterExpression(filterExpression).build().retrieve(query);
    }
}
