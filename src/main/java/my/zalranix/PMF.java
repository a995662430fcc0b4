/*
 * Holds one JDO PersistenceManagerFactory for the "transactions-optional" configuration, built
 * once at class load and shared by every caller of get().
 */
package my.zalranix;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

public final class PMF {
    private static final PersistenceManagerFactory pmfInstance = JDOHelper.getPersistenceManagerFactory("transactions-optional");

    private PMF() {
    }

    public static PersistenceManagerFactory get() {
	return pmfInstance;
    }
}
