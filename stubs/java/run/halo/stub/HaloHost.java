package run.halo.stub;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Stand-in for the Halo host, doing only Halo's part for this plugin: it creates the plugin's
 * Spring components, hands them the settings values of a JSON file (one object per group),
 * starts the main class, tells the components their settings are there, and serves the plugin's
 * endpoints over HTTP on 127.0.0.1.
 * <p>
 * Usage: {@code HaloHost <settings.json> [port]}, the port 8090 by default.
 */
public class HaloHost {

    private static final Logger log = LoggerFactory.getLogger(HaloHost.class);

    public static void main(String[] args) {
        var context = load(fileSettings(Path.of(args[0])));
        var server = serve(context, args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        log.info("Serving the plugin's endpoints on http://127.0.0.1:{}", server.port());
        server.onDispose().block();
    }

    /**
     * Settings read from the file at each fetch; a group the file lacks is empty.
     */
    public static ReactiveSettingFetcher fileSettings(Path file) {
        return new ReactiveSettingFetcher() {
            @Override
            public <T> Mono<T> fetch(String group, Class<T> clazz) {
                return Mono.fromCallable(() -> JsonUtils.mapper().readTree(file.toFile()).get(group))
                    .map(node -> JsonUtils.mapper().convertValue(node, clazz));
            }
        };
    }

    /**
     * Loads the plugin with the given settings. Beans are named by their fully qualified class
     * name, as two components share a simple name.
     */
    public static AnnotationConfigApplicationContext load(ReactiveSettingFetcher settingFetcher) {
        var context = new AnnotationConfigApplicationContext();
        context.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        context.registerBean(ReactiveSettingFetcher.class, () -> settingFetcher);
        context.scan("run.halo.ai");
        context.refresh();
        context.getBean(BasePlugin.class).start();
        // The settings event is published only once here, while the Halo host publishes it again
        // whenever the settings change; edits to the file are never announced.
        context.publishEvent(new PluginConfigUpdatedEvent(context));
        return context;
    }

    /**
     * Serves every endpoint of the plugin; a status error before the answer starts is answered
     * with its status and reason, and logged.
     */
    public static DisposableServer serve(ApplicationContext context, int port) {
        var routes = context.getBeansOfType(CustomEndpoint.class).values().stream()
            .map(CustomEndpoint::endpoint)
            .reduce(RouterFunction::and)
            .orElseThrow()
            .filter((request, next) -> next.handle(request)
                .onErrorResume(ResponseStatusException.class, e -> {
                    log.warn("{} {}: {}", request.method(), request.path(), e.getReason());
                    return ServerResponse.status(e.getStatusCode())
                        .bodyValue(String.valueOf(e.getReason()));
                }));
        return HttpServer.create()
            .host("127.0.0.1")
            .port(port)
            .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes)))
            .bindNow();
    }
}
