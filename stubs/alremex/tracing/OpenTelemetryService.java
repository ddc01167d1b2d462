// Replacement for the alremex tracing service (not served by any registry): hands out tracers of
// the OpenTelemetry instance (e.g. an OpenTelemetry SDK) it is given.
package alremex.tracing;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;

public class OpenTelemetryService {

    private final OpenTelemetry openTelemetry;

    public OpenTelemetryService(OpenTelemetry openTelemetry) {
        this.openTelemetry = openTelemetry;
    }

    public Tracer getTracer(String name) {
        return openTelemetry.getTracer(name);
    }
}
