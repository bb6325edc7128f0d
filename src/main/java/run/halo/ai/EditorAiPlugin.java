package run.halo.ai;

import org.springframework.stereotype.Component;

import run.halo.app.plugin.BasePlugin;

/**
 * The plugin's main class, started by the host.
 */
@Component
public class EditorAiPlugin extends BasePlugin {
}
