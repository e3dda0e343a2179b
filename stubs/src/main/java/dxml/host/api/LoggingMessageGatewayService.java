// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import org.apache.commons.mail.Email;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.day.cq.mailer.MessageGateway;
import com.day.cq.mailer.MessageGatewayService;

/** Mail stand-in: no mail server; each message is recorded in the log (recipients, sender, subject). */
public class LoggingMessageGatewayService implements MessageGatewayService {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingMessageGatewayService.class);

    @Override
    public <T> MessageGateway<T> getGateway(Class<T> type) {
        // Any type gets a gateway here; the real service returns null for a type no gateway
        // handles.
        return message -> {
            if (message instanceof Email) {
                Email email = (Email) message;
                LOG.info("Mail recorded (not sent): to={} cc={} from={} subject={}", email.getToAddresses(),
                        email.getCcAddresses(), email.getFromAddress(), email.getSubject());
            } else {
                LOG.info("Message recorded (not sent): {}", message);
            }
        };
    }
}
