/*
 * InkAi paraphrase body: the text to rework and the task options.
 */
package run.halo.ai.models.inkai.api.paraphrase;

import run.halo.ai.models.inkai.api.BaseRequest;

public record ParaphraseRequest(String content, ParaphraseOption option) implements BaseRequest {
}
