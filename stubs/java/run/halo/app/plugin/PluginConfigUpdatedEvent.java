package run.halo.app.plugin;

import org.springframework.context.ApplicationEvent;

/**
 * Stand-in for the Halo host's event that a plugin's settings values have changed.
 */
public class PluginConfigUpdatedEvent extends ApplicationEvent {

    public PluginConfigUpdatedEvent(Object source) {
        super(source);
    }
}
