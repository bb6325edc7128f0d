package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * Stand-in for the Halo host's contract of a plugin's HTTP endpoint: the host serves the routes.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();
}
