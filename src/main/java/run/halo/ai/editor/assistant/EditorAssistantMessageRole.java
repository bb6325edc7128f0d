/*
 * Marks who wrote each turn in the writing assistant history.
 */
package run.halo.ai.editor.assistant;

public enum EditorAssistantMessageRole {
    /**
     * 初始化角色，仅用于本地初始化对话。
     */
    INITIAL,
    USER,
    ASSISTANT
}
