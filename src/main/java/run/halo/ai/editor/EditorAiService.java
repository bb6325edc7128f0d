package run.halo.ai.editor;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

import run.halo.ai.AiResult;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.copilot.EditorCopilotContext;

/**
 * Editor AI entry points; both return a server-sent event stream of results taken from the active
 * AI provider.
 */
public interface EditorAiService {

    /**
     * 获取编辑器内的写作助手。
     *
     * @param context 请求参数
     * @return 返回内容
     */
    Flux<ServerSentEvent<AiResult>> writingAssistant(EditorAssistantContext context);

    /**
     * 获取编辑器内的自动完成。
     *
     * @param request 请求参数
     * @return 返回内容
     */
    Flux<ServerSentEvent<AiResult>> copilotAutoComplete(EditorCopilotContext request);

}
