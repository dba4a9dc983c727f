/*
 * Sends one plain-text message, addressed to every entry of to at once, through JavaMail's
 * Transport; SMTP login is used only when both Constants.EMAIL_USER and EMAIL_PASSWORD are set.
 */
package gate.lifesci.email;

import gate.lifesci.Constants;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends plain-text mails through the SMTP server Constants.EMAIL_HOST. */
public class Email {

	public static void send(String from, String[] to, String subject,
			String body) throws MessagingException {
		// on top of the system properties, so that mail.smtp.port can be set
		Properties props = new Properties(System.getProperties());
		// Put goes into the new Properties only, so the system properties underneath stay as they
		// were.
		props.put("mail.smtp.host", Constants.EMAIL_HOST);
		// One credential without the other leaves the send unauthenticated, with no error.
		boolean auth = Constants.EMAIL_USER != null
				&& Constants.EMAIL_PASSWORD != null;
		props.put("mail.smtp.auth", String.valueOf(auth));
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		for (String recipient : to) {
			message.addRecipient(Message.RecipientType.TO,
					new InternetAddress(recipient));
		}
		message.setSubject(subject);
		message.setText(body);

		if (auth) {
			Transport.send(message, Constants.EMAIL_USER,
					Constants.EMAIL_PASSWORD);
		} else {
			Transport.send(message);
		}
	}
}
