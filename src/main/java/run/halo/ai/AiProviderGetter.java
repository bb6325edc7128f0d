package run.halo.ai;

/**
 * Gives the provider chosen in the plugin's settings.
 */
public interface AiProviderGetter {

    /**
     * With no provider matching the setting, this throws ServerWebInputException, a 400 answer.
     */
    AiProvider getActiveAiProvider();
}
