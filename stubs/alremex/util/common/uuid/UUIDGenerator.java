// Replacement for the alremex common utilities' UUIDGenerator (not served by any registry):
// random UUIDs behind a prefix, e.g. "conv-3f2a...".
package alremex.util.common.uuid;

import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String generate(GeneratorPrefix prefix) {
        return prefix.prefix() + "-" + UUID.randomUUID();
    }
}
