package run.halo.ai.editor;

import lombok.Data;

/**
 * The editor's text around the cursor; each field fills the same-named {@code ${...}} placeholder.
 */
@Data
public class EditorContext {

    private String title;

    private String content;

    /**
     * The copilot converter never reads this field.
     */
    private String selectionText;

    private String beforeContent;

    private String afterContent;
}
