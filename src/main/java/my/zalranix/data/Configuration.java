/*
 * Persistent JDO entity holding one on/off flag under a datastore-assigned key; the tests show the
 * admin servlet switching this flag and no events being posted while it is off.
 */
package my.zalranix.data;

import com.google.appengine.api.datastore.Key;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable
public class Configuration {
    /**
     * With the IDENTITY strategy the key stays null until the object is made persistent and the
     * datastore assigns an id, unless setKey supplies one first.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Key key;

    @Persistent
    private boolean enabled;

    public Configuration(boolean enabled) {
	this.enabled = enabled;
    }

    public void setKey(Key key) {
	this.key = key;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }
}
