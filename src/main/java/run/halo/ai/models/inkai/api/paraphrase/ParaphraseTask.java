/*
 * Lists the paraphrase operations, each constant holding a string code equal to its name.
 * ParaphraseTaskMapping pairs every one of these six with an editor assistant prompt.
 */
package run.halo.ai.models.inkai.api.paraphrase;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ParaphraseTask {

    /**
     * 提升写作
     */
    REVISE("REVISE"),

    /**
     * 修复拼写和语法
     */
    CORRECT_GRAMMAR("CORRECT_GRAMMAR"),

    /**
     * 总结
     */
    SUMMARY("SUMMARY"),

    /**
     * 拓展内容
     */
    ELABORATE("ELABORATE"),

    /**
     * 解释
     */
    EXPLAIN("EXPLAIN"),

    /**
     * 续写内容
     */
    CONTINUE_WRITING("CONTINUE_WRITING");

    private final String task;

}
