/*
 * Request body for the editor writing assistant, adding a prompt type, free prompt text, template
 * parameters and earlier turns to the shared editor fields. EditorAssistantConverter reads every
 * field through the plain getters to build the chat request.
 */
package run.halo.ai.editor.assistant;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import run.halo.ai.editor.EditorContext;

public class EditorAssistantContext extends EditorContext {

    /**
     * Its name selects the prompt template through EditorAssistantPrompt.from, but that template
     * is only used for the first turn, when history is empty.
     */
    @NotBlank
    private EditorAssistantPrompt type;

    /**
     * 提示。
     */
    private String prompt;

    /**
     * 提示中取出的参数键值对。用于填充到模板提示中。
     */
    private Map<String, String> promptMetadata;

    /**
     * 历史记录。
     */
    private List<EditorAssistantHistoryMessage> history;

    public EditorAssistantPrompt getType() {
        return type;
    }

    public String getPrompt() {
        return prompt;
    }

    public Map<String, String> getPromptMetadata() {
        return promptMetadata;
    }

    public List<EditorAssistantHistoryMessage> getHistory() {
        return history;
    }

    public void setType(EditorAssistantPrompt type) {
        this.type = type;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setPromptMetadata(Map<String, String> promptMetadata) {
        this.promptMetadata = promptMetadata;
    }

    public void setHistory(List<EditorAssistantHistoryMessage> history) {
        this.history = history;
    }

}
