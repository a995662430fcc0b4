/*
 * Shows and switches the on/off flag of the Configuration entity that the mail handler checks
 * before posting events. doGet loads the entity by its fixed name, creating it enabled when
 * missing, applies an optional action parameter, and renders the current state with links back to
 * itself.
 */
package my.zalranix;

import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.io.IOException;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import my.zalranix.data.Configuration;

public class ZalraNixAppAdminServlet extends HttpServlet {
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	resp.setContentType("text/html");
	PersistenceManager pm = PMF.get().getPersistenceManager();
	Key key = KeyFactory.createKey(Configuration.class.getSimpleName(), "zalraNix");
	resp.getWriter().println("<html><body>");
	try {
	    Configuration e = null;
	    try {
		e = (Configuration) pm.getObjectById(Configuration.class, "zalraNix");
	    } catch (JDOObjectNotFoundException ex) {
		e = new Configuration(true);
		e.setKey(key);
		pm.makePersistent(e);
	    }
	    // Only the exact values enable and disable change the flag; any other or missing action
	    // just displays the current state.
	    String actionValue = req.getParameter("action");
	    if (actionValue != null) {
		if (actionValue.equals("enable"))
		    e.setEnabled(true);
		if (actionValue.equals("disable"))
		    e.setEnabled(false);
	    }
	    resp.getWriter().println("<b>ZalraNix(ver 1.3) Configuration(2011-04-28)</b></br></br></br>");
	    resp.getWriter().println("Current Status : " + (e.isEnabled() ? "enabled" : "disabled") + "</br></br>");
	    resp.getWriter().println("<a href='/admin?action=enable'>enable</a> &nbsp <a href='/admin?action=disable'>disable</a>");
	    resp.getWriter().println("</br></br></br>made by <a href='http://author.example'>author</a>");
	    resp.getWriter().println("</body></html>");
	} finally {
	    // The persistence manager is closed even when writing the page fails.
	    pm.close();
	}
    }
}
