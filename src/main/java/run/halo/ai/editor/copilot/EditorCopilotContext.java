package run.halo.ai.editor.copilot;

import run.halo.ai.editor.EditorContext;

/**
 * Copilot request: the title and the text before and after the cursor.
 */
public class EditorCopilotContext extends EditorContext {
}
