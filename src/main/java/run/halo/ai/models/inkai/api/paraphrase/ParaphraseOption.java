/*
 * Holds a paraphrase task and a target language, assembled through the Lombok-generated builder.
 */
package run.halo.ai.models.inkai.api.paraphrase;

import lombok.Builder;

import run.halo.ai.models.inkai.api.TargetLanguage;

@Builder
public class ParaphraseOption {

    /**
     * 润色任务。
     */
    private ParaphraseTask task;

    /**
     * 目标语言。
     */
    private TargetLanguage targetLanguage;

}
