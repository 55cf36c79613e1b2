package app.model;

/**
 * Holds the device's last known position for the screens that search nearby.
 */
public class LocationHelper {

    public static LocationHelper instance;
    public double latitude;
    public double longitude;

    public static LocationHelper getInstance() {
        if (instance == null)
            instance = new LocationHelper();
        return instance;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
