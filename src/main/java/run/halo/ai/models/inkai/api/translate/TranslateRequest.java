/*
 * InkAi translation body: the text and the options holding the target language.
 */
package run.halo.ai.models.inkai.api.translate;

import run.halo.ai.models.inkai.api.BaseRequest;

public record TranslateRequest(String content, TranslateOption option) implements BaseRequest {
}
