/*
 * Repository for the Masyarakat user model that adds confirm, login and logout routes to the base
 * user contract. Login is posted with include=user in the query string, so the login reply can
 * carry the user record. CitizenLoginCallback fixes LoginCallback to Citizen for callers.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Citizen;

import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.UserRepository;

public class CitizenRepository extends UserRepository<Citizen> {
    /**
     * Canonical name of the LoopBack RestAdapter class, computed once at class load.
     */
    public static final String RESTADAPTER_CLASS_NAME = RestAdapter.class.getCanonicalName();

    public CitizenRepository() {
        super("Masyarakat", Citizen.class);
    }

    public interface CitizenLoginCallback extends LoginCallback<Citizen> {
    }

    @Override
    public RestContract createContract() {
        RestContract c = super.createContract();

        String nameForRestUrl = "/" + getNameForRestUrl();
        String staticName = getClassName();
        c.addItem(new RestContractItem(nameForRestUrl + "/confirm", "GET"),
                staticName + ".confirm");
        c.addItem(new RestContractItem("/" + getNameForRestUrl() + "/login?include=user", "POST"),
                staticName + ".login");
        c.addItem(new RestContractItem("/" + getNameForRestUrl() + "/logout", "POST"),
                staticName + ".logout");

        return c;
    }
}
