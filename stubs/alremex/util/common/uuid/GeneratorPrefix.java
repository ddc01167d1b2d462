// Replacement for the alremex common utilities' GeneratorPrefix (not served by any registry):
// the prefix that tells what a generated identifier names.
package alremex.util.common.uuid;

public enum GeneratorPrefix {
    CONVERSATION("conv"),
    NOTIFICATION("notif"),
    MESSAGE("msg");

    private final String prefix;

    GeneratorPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String prefix() {
        return prefix;
    }
}
