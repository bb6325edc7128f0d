/*
 * Wraps the target language for a translation request. Lombok's @Data adds accessors, equals,
 * hashCode and toString around the explicit constructor.
 */
package run.halo.ai.models.inkai.api.translate;

import lombok.Data;

import run.halo.ai.models.inkai.api.TargetLanguage;

@Data
public class TranslateOption {

    /**
     * 目标语言
     */
    private TargetLanguage targetLanguage;

    public TranslateOption(TargetLanguage targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

}
