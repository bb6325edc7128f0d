/*
 * Counts and truncates text by tokens with jtokkit's cl100k_base encoding, taken from one registry
 * built when the class loads. Ordinary encoding treats special-token text as plain text.
 */
package run.halo.ai.utils;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingResult;
import com.knuddels.jtokkit.api.EncodingType;

public class TokenUtil {
    private static final EncodingRegistry registry = Encodings.newDefaultEncodingRegistry();
    private static final EncodingType DEFAULT_ENCODING = EncodingType.CL100K_BASE;

    public static int countTokensOrdinary(String content) {
        return registry.getEncoding(DEFAULT_ENCODING).countTokensOrdinary(content);
    }

    /**
     * Cuts the content down to at most {@code maxTokens} tokens; returns it unchanged if it
     * already fits.
     */
    public static String encodeOrdinary(String content, int maxTokens) {
        Encoding encoding = registry.getEncoding(DEFAULT_ENCODING);
        // The tokenizer stops at maxTokens tokens and flags whether anything was dropped.
        EncodingResult result = encoding.encodeOrdinary(content, maxTokens);
        if (result.isTruncated()) {
            // Only the truncated case decodes the kept tokens back to text; content that fits is
            // returned as the same string.
            return encoding.decode(result.getTokens());
        } else {
            return content;
        }
    }
}
