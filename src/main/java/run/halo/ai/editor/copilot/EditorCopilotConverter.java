/*
 * Builds the copilot's chat request: one user message listing the title and the text before and
 * after the cursor. The system prompt asks only for the text to insert at the cursor, at most one
 * sentence, without repeating the text around it.
 */
package run.halo.ai.editor.copilot;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import run.halo.ai.context.chat.AiAssistantChatConverter;
import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatMessageRole;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;

/**
 * Asks for a short continuation of the text at the cursor.
 */
@Component
public class EditorCopilotConverter implements AiAssistantChatConverter<EditorCopilotContext> {

    @Override
    public AiAssistantChatRequestContext convert(EditorCopilotContext source) {
        // defaultString turns a missing field into an empty value, so an empty copilot request
        // still yields the three labelled lines.
        var message = "标题：" + StringUtils.defaultString(source.getTitle()) + "\n"
            + "光标前的内容：" + StringUtils.defaultString(source.getBeforeContent()) + "\n"
            + "光标后的内容：" + StringUtils.defaultString(source.getAfterContent());
        return AiAssistantChatRequestContext.builder()
            .system("""
                你是 Halo 建站系统的写作助手，为用户补全光标处的文字。\
                只输出光标处要插入的内容，不超过一句，不要重复光标前后的内容。
                """)
            .messages(List.of(
                new AiAssistantChatMessage(AiAssistantChatMessageRole.USER, message)))
            .build();
    }
}
