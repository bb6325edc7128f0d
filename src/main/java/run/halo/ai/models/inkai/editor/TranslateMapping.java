/*
 * Turns a language label chosen in the editor into a TargetLanguage by matching it against each
 * constant's label.
 */
package run.halo.ai.models.inkai.editor;

import lombok.Getter;

import run.halo.ai.models.inkai.api.TargetLanguage;

@Getter
public enum TranslateMapping {

    ZH_CN(TargetLanguage.ZH_CN, "中文"),
    EN_US(TargetLanguage.EN_US, "英文"),
    JA(TargetLanguage.JA, "日文"),
    FR(TargetLanguage.FR, "法文"),
    KO(TargetLanguage.KO, "韩文");

    private final TargetLanguage targetLanguage;

    private final String language;

    /**
     * Matching ignores case and scans in declaration order.
     */
    public static TranslateMapping mapping(String value) {
        for (TranslateMapping mapping : values()) {
            if (mapping.language.equalsIgnoreCase(value)) {
                return mapping;
            }
        }
        // An unknown label or null falls back to Chinese; equalsIgnoreCase(null) is false rather
        // than throwing.
        return ZH_CN;
    }

    TranslateMapping(TargetLanguage targetLanguage, String language) {
        this.targetLanguage = targetLanguage;
        this.language = language;
    }

}
