/*
 * Caches InkAi settings in an atomic reference that is refilled each time the plugin configuration
 * changes, and hands the cached value to readers.
 */
package run.halo.ai.models.inkai;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
public class InkAiClientGetterImpl implements InkAiClientGetter {

    /**
     * Empty until the first configuration update event; readers then get an input error asking for
     * configuration.
     */
    private final AtomicReference<InkAiConfig> inkAiConfigRef = new AtomicReference<>();
    private final ReactiveSettingFetcher reactiveSettingFetcher;

    public InkAiClientGetterImpl(ReactiveSettingFetcher reactiveSettingFetcher) {
        this.reactiveSettingFetcher = reactiveSettingFetcher;
    }

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Marked @Async, so the blocking wait on the fetch runs off the publishing thread; an
        // empty fetch leaves the previous value in place.
        reactiveSettingFetcher.fetch("inkai", InkAiConfig.class)
            .doOnNext(inkAiConfigRef::set)
            .block();
    }

    @Override
    public InkAiConfig getInkAiConfig() {
        InkAiConfig inkAiConfig = inkAiConfigRef.get();
        if (inkAiConfig == null) {
            throw new ServerWebInputException("请先配置 InkAi 信息。");
        }
        return inkAiConfig;
    }
}
