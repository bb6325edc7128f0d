/*
 * Exposes a streaming HTTP response body as a Flux of one-character strings decoded as UTF-8,
 * followed by a "[DONE]" marker at end of input. All reading happens inside the Flux.create
 * callback, so it runs once per subscription on the subscribing thread. The loop stops early when
 * the subscriber cancels.
 */
package run.halo.ai.models.inkai.response;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import reactor.core.publisher.Flux;

public class StreamResponseHandler implements HttpResponseHandler<Flux<String>> {

    @Override
    public Flux<String> handle(HttpResponse response) {
        return Flux.create(sink -> {
            var status = response.getStatusCode();
            if (status < 200 || status >= 300) {
                var ase = new AmazonServiceException("Unexpected status: " + status);
                ase.setStatusCode(status);
                sink.error(ase);
            }
            var stream = response.getContent();
            try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                while (!sink.isCancelled()) {
                    try {
                        // Each read returns a single char, so each element is one UTF-16 unit. For
                        // example, a body of "hi" emits "h", "i", then "[DONE]".
                        var byteRead = reader.read();
                        if (byteRead == -1) {
                            sink.next("[DONE]");
                            break;
                        }
                        sink.next(Character.toString(byteRead));
                    } catch (IOException e) {
                        // After a cancel, the read failure is swallowed instead of reported.
                        if (!sink.isCancelled()) {
                            sink.error(e);
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                if (!sink.isCancelled()) {
                    sink.error(e);
                }
            } finally {
                // This runs after normal end, a read failure or an earlier error signal. The sink
                // ignores any signal that follows a terminal one.
                if (!sink.isCancelled()) {
                    sink.complete();
                }
            }
        });
    }

    /**
     * Returns true because the body is read lazily after handle returns, so the connection has to
     * stay open for the Flux.
     */
    @Override
    public boolean needsConnectionLeftOpen() {
        return true;
    }
}
