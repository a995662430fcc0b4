/*
 * Drives the mail servlet with hand-built MIME messages and checks what it posts to a stub
 * calendar server. For an ordinary sender the subject becomes the event title and the text body
 * its content, and the event carries a zero-minute SMS reminder and starts a fixed delay after
 * receipt. Each test gets a fresh local datastore and a new stub on a free port. The stub's
 * address and account reach the servlet through system properties.
 */
package my.zalranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.appengine.api.utils.SystemProperty;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.gdata.data.DateTime;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GoogleCalendar;

public class MailHandlerServletTest {
    private static final String ADDRESS = "sms@zalranix.appspotmail.com";
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());
    private GoogleCalendar calendar;

    @BeforeClass
    public static void setAppId() {
	// read once, when MailHandlerServlet loads
	SystemProperty.applicationId.set("zalranix");
    }

    /**
     * Port 0 lets the stub take any free port, which is then read back into google.server.
     * google.alarm.delay is in seconds, since the first test expects the start 70000 ms after
     * sending.
     */
    @Before
    public void setUp() throws Exception {
	helper.setUp();
	calendar = new GoogleCalendar(0, "someone", "secret");
	System.setProperty("google.server", "http://127.0.0.1:" + calendar.port());
	System.setProperty("google.id", "someone");
	System.setProperty("google.pw", "secret");
	System.setProperty("google.alarm.delay", "70");
    }

    @After
    public void tearDown() {
	calendar.stop();
	helper.tearDown();
    }

    /**
     * Builds a raw message with the fixed subject "Dentist at five" and feeds it as the POST body
     * to /_ah/mail/<to>, the App Engine inbound mail path. It returns the mocked response so
     * callers can verify errors sent on it.
     */
    private HttpServletResponse mail(String to, String from, String type, String body) throws Exception {
	String mime = "From: " + from + "\r\nTo: " + to + "\r\nSubject: Dentist at five\r\nMIME-Version: 1.0\r\nContent-Type: " + type + "\r\n\r\n" + body;
	ByteArrayInputStream in = new ByteArrayInputStream(mime.getBytes("UTF-8"));
	HttpServletRequest req = mock(HttpServletRequest.class);
	when(req.getMethod()).thenReturn("POST");
	when(req.getRequestURI()).thenReturn("/_ah/mail/" + to);
	when(req.getInputStream()).thenReturn(new ServletInputStream() {
	    public int read() {
		return in.read();
	    }
	});
	HttpServletResponse resp = mock(HttpServletResponse.class);
	new MailHandlerServlet().service(req, resp);
	return resp;
    }

    @Test
    public void mailBecomesEventWithSmsReminderAfterTheDelay() throws Exception {
	// The two clock readings bracket the call, so the start must fall in [before+70000,
	// after+70000]; a send at 1,000,000 ms gives 1,070,000.
	long before = System.currentTimeMillis();
	mail(ADDRESS, "Alice <alice@example.com>", "text/plain", "Bring the card.");
	long after = System.currentTimeMillis();
	assertEquals(1, calendar.events.size());
	String event = calendar.events.get(0);
	assertTrue(event.contains(">Dentist at five</atom:title>"));
	assertTrue(event.contains(">Bring the card.</atom:content>"));
	assertTrue(event.contains("<gd:reminder minutes='0' method='sms'/>"));
	Matcher start = Pattern.compile("startTime='([^']+)'").matcher(event);
	assertTrue(start.find());
	long startTime = DateTime.parseDateTime(start.group(1)).getValue();
	assertTrue(startTime >= before + 70000 && startTime <= after + 70000);
    }

    @Test
    public void smsSenderBodyIsTitleAndAlternativeJoinsTextParts() throws Exception {
	mail(ADDRESS, "5551234567@vtext.com", "text/plain", "Bring the card.");
	assertTrue(calendar.events.get(0).contains(">Bring the card.</atom:title><atom:content xmlns:atom='http://www.w3.org/2005/Atom'></atom:content>"));
	mail(ADDRESS, "alice@example.com", "multipart/alternative; boundary=b", "--b\r\nContent-Type: text/plain\r\n\r\none\r\n--b\r\n"
		+ "Content-Type: text/html\r\n\r\n<b>html</b>\r\n--b\r\nContent-Type: text/plain\r\n\r\ntwo\r\n--b--\r\n");
	assertTrue(calendar.events.get(1).contains(">one\r\ntwo\r\n</atom:content>"));
    }

    @Test
    public void otherAddressDisabledServiceOrRefusedSignInPostNothing() throws Exception {
	mail("other@zalranix.appspotmail.com", "alice@example.com", "text/plain", "Bring the card.");
	// visit works on the same local datastore this class's helper set up, so the switch holds for
	// the next mail.
	ZalraNixAppAdminServletTest.visit("disable");
	mail(ADDRESS, "alice@example.com", "text/plain", "Bring the card.");
	ZalraNixAppAdminServletTest.visit("enable");
	// This is set after setUp, so the test relies on the password being read on each request.
	System.setProperty("google.pw", "wrong");
	HttpServletResponse refused = mail(ADDRESS, "alice@example.com", "text/plain", "Bring the card.");
	assertEquals(0, calendar.events.size());
	verify(refused).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
