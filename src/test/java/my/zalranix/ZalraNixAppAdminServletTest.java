/*
 * Tests the admin servlet that switches the service on and off. Each visit sends a GET with an
 * action parameter against the local datastore and returns the page text, which must show the
 * status after that action.
 */
package my.zalranix;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZalraNixAppAdminServletTest {
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());

    @Before
    public void setUp() {
	helper.setUp();
    }

    @After
    public void tearDown() {
	helper.tearDown();
    }

    /**
     * Package-visible and static so MailHandlerServletTest can switch the service too. The
     * PrintWriter autoflushes, and the servlet's output is read back from the StringWriter.
     */
    static String visit(String action) throws Exception {
	HttpServletRequest req = mock(HttpServletRequest.class);
	when(req.getMethod()).thenReturn("GET");
	when(req.getParameter("action")).thenReturn(action);
	HttpServletResponse resp = mock(HttpServletResponse.class);
	StringWriter out = new StringWriter();
	when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
	new ZalraNixAppAdminServlet().service(req, resp);
	return out.toString();
    }

    @Test
    public void actionsSwitchTheServiceForLaterRequests() throws Exception {
	// The service starts enabled; a missing or unknown action leaves the stored status unchanged,
	// and each change is seen by the later requests.
	assertTrue(visit(null).contains("Current Status : enabled"));
	assertTrue(visit("disable").contains("Current Status : disabled"));
	assertTrue(visit(null).contains("Current Status : disabled"));
	assertTrue(visit("bogus").contains("Current Status : disabled"));
	assertTrue(visit("enable").contains("Current Status : enabled"));
	assertTrue(visit(null).contains("Current Status : enabled"));
    }
}
