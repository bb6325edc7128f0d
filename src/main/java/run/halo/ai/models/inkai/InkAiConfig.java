package run.halo.ai.models.inkai;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin settings for the InkAi endpoint, signing region and AWS credentials.
 */
public record InkAiConfig(
    String endpoint,
    String region,
    String accessKey,
    String secretKey,
    String sessionToken) {

    private static final Logger log = LoggerFactory.getLogger(InkAiConfig.class);

    public InkAiConfig {
        if (StringUtils.isBlank(endpoint)) {
            log.warn("inkAi base url is blank, please check your configuration");
        }

        if (StringUtils.isBlank(region)) {
            log.warn("inkAi region is blank, please check your configuration");
        }

        // Keys are copied into JVM-wide system properties for the default AWS credential chain;
        // the key pair is set only when both parts are present, and cleared otherwise so that
        // keys or a token from earlier settings are not used.
        if (StringUtils.isNotBlank(accessKey) && StringUtils.isNotBlank(secretKey)) {
            System.setProperty("aws.accessKeyId", accessKey);
            System.setProperty("aws.secretKey", secretKey);
        } else {
            System.clearProperty("aws.accessKeyId");
            System.clearProperty("aws.secretKey");
        }

        if (StringUtils.isNotBlank(sessionToken)) {
            System.setProperty("aws.sessionToken", sessionToken);
        } else {
            System.clearProperty("aws.sessionToken");
        }
    }
}
