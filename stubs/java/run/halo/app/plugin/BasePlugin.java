package run.halo.app.plugin;

/**
 * Stand-in for the Halo host's base class of a plugin's main class; the host starts and stops it.
 */
public abstract class BasePlugin {

    public void start() {
    }

    public void stop() {
    }
}
