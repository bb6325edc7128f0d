package run.halo.ai.editor.assistant;

import lombok.Data;

/**
 * One earlier turn of the writing assistant; an INITIAL turn keeps the context it was sent with.
 */
@Data
public class EditorAssistantHistoryMessage {

    private EditorAssistantMessageRole role;

    /**
     * Text of a follow-up or an assistant turn; an INITIAL turn sends its context instead.
     */
    private String prompt;

    private EditorAssistantContext context;
}
