/*
 * Carries an order id and a remaining-seconds string, posted on each countdown tick.
 */
package app.core.ui;

public class CountdownEvent {
	public String id;
	public String time;

	public String getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

	public CountdownEvent(String secondsLeft, int key, String orderId) {
		time = secondsLeft;
		id = orderId;

	}

}
