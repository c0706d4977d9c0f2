/*
 * Holds one name and value pair submitted with a form.
 */
package app.browser;

/** A name/value pair. */
public class FormValue {
	public String name;
	public String value;
	
	public FormValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
