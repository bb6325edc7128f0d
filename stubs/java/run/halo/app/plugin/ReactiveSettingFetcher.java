package run.halo.app.plugin;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the Halo host's access to a plugin's settings values: one group read as one
 * object, empty where the group is unset.
 */
public interface ReactiveSettingFetcher {

    <T> Mono<T> fetch(String group, Class<T> clazz);
}
