/*
 * Enumerates the target languages a request can name. Each constant carries a string code
 * identical to its own name.
 */
package run.halo.ai.models.inkai.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TargetLanguage {

    /**
     * 中文
     */
    ZH_CN("ZH_CN"),

    /**
     * 英文
     */
    EN_US("EN_US"),

    /**
     * 法语
     */
    FR("FR"),

    /**
     * 日语
     */
    JA("JA"),

    /**
     * 韩语
     */
    KO("KO");

    private final String language;

}
