/*
 * Turns a key-value map into a vector store filter: each entry becomes an equality test, and the
 * tests are joined with AND, nested to the right. A null or empty map yields null, meaning no
 * filter; at most four entries are supported.
 */
package alremex.agentic.rag;

import java.util.Map;

import alremex.util.common.base.Preconditions;

import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;

/**
 * Helper class for building filter expressions from a map of key-value pairs,
 * which can be used in Retrieval-Augmented Generation (RAG) operations.
 */
final class RagFilterExpressionHelper {

    private RagFilterExpressionHelper() {
    }

    static Filter.Expression buildExpression(final Map<String, Object> filter) {
        Filter.Expression expression = null;

        if (filter != null && !filter.isEmpty()) {

            // Entries follow the map's iteration order, which sets the order of terms in the
            // result.
            final Filter.Expression[] expressions = composeExpressions(filter);
            final var b = new FilterExpressionBuilder();
            switch (filter.size()) {
                case 1:
                    expression = op(expressions[0]).build();
                    break;
                case 2:
                    expression = b.and(op(expressions[0]), op(expressions[1])).build();
                    break;
                case 3:
                    // Three entries {a=1, b=2, c=3} build a == 1 AND (b == 2 AND c == 3).
                    expression = b.and(op(expressions[0]), b.and(op(expressions[1]), op(expressions[2]))).build();
                    break;
                case 4:
                    expression = b.and(op(expressions[0]), b.and(op(expressions[1]), b.and(op(expressions[2]), op(expressions[3])))).build();
                    break;
                default:
                    // Maps with five or more entries are rejected instead of being truncated.
                    throw new IllegalArgumentException("Too many filter expressions: " + filter.size() + ". Max is 4.");
            }
        }

        return expression;
    }

    private static Filter.Expression[] composeExpressions(final Map<String, Object> filter) {
        int i = 0;
        // Sized to the map so every slot is filled; op later rejects a null slot.
        final Filter.Expression[] expressions = new Filter.Expression[filter.size()];
        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            expressions[i] = new Filter.Expression(Filter.ExpressionType.EQ, new Filter.Key(entry.getKey()), new Filter.Value(entry.getValue()));
            i++;
        }
        return expressions;
    }

    private static FilterExpressionBuilder.Op op(final Filter.Expression expression) {
        Preconditions.checkNotNull(expression);
        // Wraps an existing expression so it can be passed to the builder's and.
        return new FilterExpressionBuilder.Op(expression);
    }

}
