package app.model;

/**
 * Holds the last known position for the screens that search nearby. 0.0 on both axes means
 * unknown.
 */
public class LocationHelper
{

	public static LocationHelper instance;

	public Double latitude = 0.0;
	public Double longitude = 0.0;

	public static LocationHelper getInstance()
	{
		if (instance == null)
		{
			instance = new LocationHelper();
		}
		return instance;
	}

	public Double getLatitude()
	{
		return latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
}
