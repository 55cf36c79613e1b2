package app.model;

import com.strongloop.android.loopback.Model;

/**
 * Model subclass whose id is a public field; getId returns it unchanged, null if unset.
 */
public class Patient extends Model {
    public String id;

    @Override
    public String getId () {
        return id;
    }

    static {
        // creates one instance when the class is loaded
        new Patient();
    }
}
