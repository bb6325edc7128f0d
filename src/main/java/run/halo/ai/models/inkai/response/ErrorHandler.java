/*
 * Turns an HTTP response into an SDK exception for the AWS SDK HTTP client. A 2xx status yields
 * null, meaning no error. Any other status becomes an AmazonServiceException that carries the
 * status code and status text.
 */
package run.halo.ai.models.inkai.response;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkBaseException;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;

/**
 * 处理异常返回
 */
public class ErrorHandler implements HttpResponseHandler<SdkBaseException> {

    @Override
    public SdkBaseException handle(HttpResponse httpResponse) {
        var status = httpResponse.getStatusCode();
        var message = httpResponse.getStatusText();
        if (status >= 200 && status < 300) {
            return null;
        }
        AmazonServiceException ase = new AmazonServiceException("Unexpected status: " + status + " " + message);
        ase.setStatusCode(status);
        return ase;
    }

    /**
     * The body is never read, so the client may release the connection once handle returns.
     */
    @Override
    public boolean needsConnectionLeftOpen() {
        return false;
    }
}
