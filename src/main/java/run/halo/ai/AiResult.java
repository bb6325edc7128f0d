package run.halo.ai;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One piece of a provider's answer as sent to the editor; {@code status} is HTTP-style.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AiResult {

    /**
     * Text of the last event of a stream.
     */
    public static final String FINISH_TEXT = "[DONE]";

    /**
     * 200 for text and 500 for errors; the tests also see upstream statuses such as 429.
     */
    private int status;

    private String text;

    public static AiResult ok(String text) {
        return new AiResult(200, text);
    }

    public static AiResult error(String text) {
        return new AiResult(500, text);
    }

    /**
     * Closing event of a stream, with status 200 and FINISH_TEXT as its text.
     */
    public static AiResult finish() {
        return ok(FINISH_TEXT);
    }
}
