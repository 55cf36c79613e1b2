/*
 * Holds a key and a value string, set by the constructor and read through getters.
 */
package app.core.ui;

public class ValuePair {
	public String value;
	public String key;

	public ValuePair(String key, String unit, String value) {
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}
}
