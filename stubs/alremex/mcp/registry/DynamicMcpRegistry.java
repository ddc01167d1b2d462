// Replacement for the alremex MCP registry (not served by any registry): MCP Java SDK clients kept
// under the names that agents' skill descriptions use.
package alremex.mcp.registry;

import io.modelcontextprotocol.client.McpSyncClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicMcpRegistry {

    private final Map<String, McpSyncClient> clients = new ConcurrentHashMap<>();

    public void register(String name, McpSyncClient client) {
        clients.put(name, client);
    }

    /**
     * @return the clients registered under the given names; unknown names are skipped
     */
    public Collection<McpSyncClient> get(Collection<String> names) {
        List<McpSyncClient> found = new ArrayList<>();
        for (String name : names) {
            McpSyncClient client = clients.get(name);
            if (client != null) {
                found.add(client);
            }
        }
        return found;
    }
}
