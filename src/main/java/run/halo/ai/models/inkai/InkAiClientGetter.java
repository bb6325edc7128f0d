/*
 * Supplies the current InkAi connection settings to callers on demand.
 */
package run.halo.ai.models.inkai;

public interface InkAiClientGetter {
    InkAiConfig getInkAiConfig();
}
