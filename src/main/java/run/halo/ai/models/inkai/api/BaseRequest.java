package run.halo.ai.models.inkai.api;

/**
 * The body of any InkAi generation call: chat, paraphrase or translate.
 */
public interface BaseRequest {
}
