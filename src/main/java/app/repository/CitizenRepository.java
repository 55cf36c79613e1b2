package app.repository;

import app.model.Citizen;

import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.UserRepository;

/**
 * Adds confirm, login and logout entries to the UserRepository contract for the Masyarakat model.
 */
public class CitizenRepository extends UserRepository<Citizen> {
    public static final String RESTADAPTER_CLASS_NAME = RestAdapter.class.getCanonicalName();

    public CitizenRepository() {
        super("Masyarakat", Citizen.class);
    }

    public interface CitizenLoginCallback extends LoginCallback<Citizen> {
    }

    @Override
    public f.k.a.a.f.c createContract() {
        f.k.a.a.f.c c = super.createContract();

        String nameForRestUrl = "/" + getNameForRestUrl();
        String staticName = getClassName();
        c.a(new f.k.a.a.f.d_2(nameForRestUrl + "/confirm", "GET"),
                staticName + ".confirm");
        // The include=user query is part of the login path itself, so every login request sends
        // it.
        c.a(new f.k.a.a.f.d_2("/" + getNameForRestUrl() + "/login?include=user", "POST"),
                staticName + ".login");
        c.a(new f.k.a.a.f.d_2("/" + getNameForRestUrl() + "/logout", "POST"),
                staticName + ".logout");

        return c;
    }
}
