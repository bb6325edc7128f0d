/*
 * Resolves the provider named in the basic settings group to one of the injected AiProvider beans.
 * The name is cached in providerNameRef: the config-update listener rereads the settings and
 * replaces it, and getActiveAiProvider reads it on each call. Until the listener has run, the name
 * is null and no provider matches.
 */
package run.halo.ai;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Picks, among the provider beans, the one named by the {@code provider} value of the
 * {@code basic} settings group.
 */
@Component
@RequiredArgsConstructor
public class AiProviderGetterImpl implements AiProviderGetter {

    private final AtomicReference<String> providerNameRef = new AtomicReference<>();

    private final List<AiProvider> aiProviders;

    private final ReactiveSettingFetcher reactiveSettingFetcher;

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // block waits for the fetch, so the name is set before this async listener returns; an
        // empty fetch skips doOnNext and keeps the old name.
        reactiveSettingFetcher.fetch("basic", BasicConfig.class)
            .doOnNext(basicConfig -> providerNameRef.set(basicConfig.provider()))
            .block();
    }

    @Override
    public AiProvider getActiveAiProvider() {
        var providerName = providerNameRef.get();
        // With two providers of one name, the first in list order wins. No match gives
        // ServerWebInputException, which Spring answers as HTTP 400.
        return aiProviders.stream()
            .filter(aiProvider -> aiProvider.getName().equals(providerName))
            .findFirst()
            .orElseThrow(() -> new ServerWebInputException("请先选择 AI 服务提供商。"));
    }

    record BasicConfig(String provider) {
    }
}
