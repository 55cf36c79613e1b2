package app.model;

import com.strongloop.android.loopback.User;

/**
 * User subclass whose id is a public field; getId returns it unchanged, null if unset.
 */
public class Citizen extends User {
    public String id;

    @Override
    public String getId () {
        return id;
    }

    static {
        // creates one instance when the class is loaded
        new Citizen();
    }
}
