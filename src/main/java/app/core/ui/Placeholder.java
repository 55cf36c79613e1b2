/*
 * Holds no state; calling getLabel throws a NullPointerException instead of returning.
 */
package app.core.ui;

public class Placeholder {
	public Placeholder(){};
   
	public String getLabel() {
		throw null;
	}
	
}
