/*
 * Wraps one string and logs it through Logger when constructed.
 */
package app.core.ui;

import app.util.Logger;

public class LogEntry {
	public String data;

	public LogEntry(String value) {
		Logger.info("logdata5 " + value);
		data = value;
	}

	public String getData() {
		return data;
	}
}
