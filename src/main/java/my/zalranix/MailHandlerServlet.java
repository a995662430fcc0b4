/*
 * Turns each inbound mail that the platform posts to this servlet into a calendar event whose
 * reminder is sent by SMS. doPost first checks that the recipient is this application's sms
 * address. It then checks that the shared Configuration entity, which the admin servlet switches,
 * is enabled. Next it extracts a plain-text body, picks title and description depending on whether
 * the sender looks like a text-message gateway, and hands them to postEvent. postEvent schedules
 * the event a configurable number of seconds after receipt and inserts it through the calendar
 * feed, using credentials from system properties.
 */
package my.zalranix;

import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.utils.SystemProperty;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.extensions.Reminder;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Logger;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import my.zalranix.data.Configuration;

public class MailHandlerServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(MailHandlerServlet.class.getName());
    private final static String appID = SystemProperty.applicationId.get();
    private final static String matchingEmail = String.format("sms@%s.appspotmail.com", appID);


    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	Properties props = new Properties();
	Session session = Session.getDefaultInstance(props, null);
	try {
	    // The recipient is taken from the last segment of the request path, where inbound mail is
	    // delivered, not from the message headers.
	    String mailTo = req.getRequestURI();
	    mailTo = mailTo.substring(mailTo.lastIndexOf('/') + 1);
	    MimeMessage m = new MimeMessage(session, req.getInputStream());
	    // Mail to any other address is logged and dropped without an error status, even though the
	    // message has already been parsed.
	    if (!mailTo.equals(matchingEmail)) {
		LOGGER.info("a received mail is not for SMS(" + matchingEmail + ") : a mail to " + mailTo);
		return;
	    }
	    PersistenceManager pm = PMF.get().getPersistenceManager();
	    Key key = KeyFactory.createKey(Configuration.class.getSimpleName(), "zalraNix");
	    try {
		// Fetches the configuration by its fixed name; when none exists yet, one is created
		// enabled and stored, so mail is handled by default.
		Configuration e = null;
		try {
		    e = (Configuration) pm.getObjectById(Configuration.class, "zalraNix");
		} catch (JDOObjectNotFoundException ex) {
		    e = new Configuration(true);
		    e.setKey(key);
		    pm.makePersistent(e);
		}
		if (!e.isEnabled()) {
		    LOGGER.info("sms servies is disabled.. Skip this mail!");
		    return;
		}
	    } finally {
		pm.close();
	    }
	    // A sender whose address contains the domain below marks the mail as a text message;
	    // senders checked before a match are logged.
	    Address[] addresses = m.getFrom();
	    boolean isSMS = false;
	    for (Address address : addresses) {
		if (address.toString().toLowerCase().contains("vtext.com")) {
		    isSMS = true;
		    break;
		}
		LOGGER.info("a mail is received from " + address.toString());
	    }
	    Calendar currentDate = Calendar.getInstance();
	    String content = "";
	    // Only plain text is kept: a whole text/plain message, or every text/plain alternative
	    // with CRLF after each, or the first part of any other multipart if it is text/plain.
	    // Anything else leaves the body empty.
	    if (m.isMimeType("text/plain")) {
		content = (String) m.getContent();
	    } else if (m.isMimeType("multipart/alternative")) {
		Multipart mp = (Multipart) m.getContent();
		int nParts = mp.getCount();
		for (int i = 0; i < nParts; i++) {
		    if (mp.getBodyPart(i).isMimeType("text/plain"))
			content += (String) mp.getBodyPart(i).getContent() + "\r\n";
		}
	    } else if (m.isMimeType("multipart/*")) {
		Multipart mp = (Multipart) m.getContent();
		if (mp.getBodyPart(0).isMimeType("text/plain"))
		    content = (String) mp.getBodyPart(0).getContent();
	    }
	    // For text messages the body becomes the event title and the description is empty;
	    // ordinary mail uses the subject as title and the body as description.
	    String eventTitle = isSMS ? content : m.getSubject();
	    String eventMsg = isSMS ? "" : content;
	    // A failed calendar post is reported as a server error, while parsing failures are only
	    // printed and the request ends normally.
	    if (!postEvent(currentDate, eventTitle, eventMsg, false))
		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	} catch (MessagingException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Compares the message's own recipient headers with the sms address; a message with no
     * recipients counts as a match.
     */
    private boolean isForSMS(MimeMessage m) {
	try {
	    Address[] addresses = m.getAllRecipients();

	    if (addresses == null) {
		LOGGER.info("null");
		return true;
	    }
	    for (Address address : addresses) {
		String addr = address.toString();
		if (addr.equals(matchingEmail)) {
		    return true;
		}
	    }
	    return false;
	} catch (MessagingException e) {
	    e.printStackTrace();
	}
	return false;
    }

    private boolean postEvent(Calendar date, String eventTitle, String eventMsg, boolean allDayFlag) {
	String place = "";
	String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

	// Start and end are both receipt time plus the delay, so the event has zero length; the passed
	// Calendar is modified in place.
	date.add(Calendar.SECOND, getDelayTime());
	String Start_time = sdf.format(date.getTime());
	// turn the zone offset "+hhmm" into "+hh:mm"
	Start_time = Start_time.substring(0, Start_time.length() - 2) + ":" + Start_time.substring(Start_time.length() - 2);
	String End_time = Start_time;

	CalendarEventEntry myEntry = new CalendarEventEntry();
	myEntry.setTitle(new PlainTextConstruct(eventTitle));
	myEntry.setContent(new PlainTextConstruct(eventMsg));

	DateTime startTime = DateTime.parseDateTime(Start_time);

	DateTime endTime = DateTime.parseDateTime(End_time);

	// With allDayFlag true, the date-only values are never attached to the entry, so it gets no
	// time at all; doPost always passes false.
	if (allDayFlag) {
	    startTime.setDateOnly(true);
	    endTime.setDateOnly(true);
	} else {
	    When eventTimes = new When();
	    eventTimes.setStartTime(startTime);
	    eventTimes.setEndTime(endTime);
	    myEntry.addTime(eventTimes);
	}

	Where evLocation = new Where();
	evLocation.setValueString(place);
	myEntry.addLocation(evLocation);

	// A zero-minute SMS reminder makes the alert fire at the event start, which is the delay after
	// the mail arrived.
	int reminderMinutes = 0;
	Reminder.Method methodType = Reminder.Method.SMS;
	Reminder reminder = new Reminder();
	reminder.setMinutes(reminderMinutes);
	reminder.setMethod(methodType);
	myEntry.getReminder().add(reminder);

	try {
	    String urlStr = getLoginAddr();
	    if (urlStr.toLowerCase().indexOf("@") == -1)
		urlStr += "@gmail.com";

	    // Events go to the private full feed of that account on the server chosen by getServer.
	    URL postUrl = new URL(getServer() + "/calendar/feeds/" + urlStr + "/private/full");
	    CalendarService myService = new CalendarService("Google Calendar Application", postUrl.getProtocol(), postUrl.getAuthority());
	    myService.setUserCredentials(getLoginAddr(), getLoginPass());
	    myService.insert(postUrl, myEntry);
	    LOGGER.info("Posted... " + eventTitle);
	    return true;
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	} catch (AuthenticationException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (ServiceException e) {
	    e.printStackTrace();
	}
	// Every caught failure is printed and mapped to false, which doPost turns into a 500 response.
	return false;
    }

    private String getLoginAddr() {
	return System.getProperty("google.id");
    }

    private String getServer() {
	return System.getProperty("google.server", "https://www.google.com");
    }

    private String getLoginPass() {
	return System.getProperty("google.pw");
    }

    /**
     * The delay is in seconds. An absent or non-numeric google.alarm.delay makes parseInt throw
     * NumberFormatException, so 70 is used, while a value of 120 delays the event two minutes.
     */
    private int getDelayTime() {
	int value = 70;
	try {
	    value = Integer.parseInt(System.getProperty("google.alarm.delay"));
	} catch (NumberFormatException e) {
	    value = 70;
	}
	return value;
    }
}
