/*
 * Marker type with no fields and only a no-argument constructor.
 */
package app.core.ui;

public class Sentinel {
 
	public Sentinel() {
		
	}

}
