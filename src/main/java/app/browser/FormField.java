package app.browser;

/**
 * Base class for all fields in a form except for buttons.
 */
public class FormField  {
	private String name;
	private String defaultValue;
	private String value;
	/**
	 * A disabled or unnamed field is left out of submission; Checkbox reuses this flag as its
	 * checked state.
	 */
	private boolean enabled;
	
	/**
	 * Creates a new form field.
	 * @param enabled Whether control should be allow input initially.
	 */
	FormField(String name, String value, boolean enabled) {
		this.name = name;
		this.defaultValue = value;
		this.value = value;
		this.enabled = enabled;
	}
	
	/**
	 * Gets whether this field is currently to be submitted. This method
	 * is not public, and used internally.
	 */
	boolean isSubmittable() {
		return enabled && name != null;
	}
	
	/** 
	 * Sets whether this control is enabled.
	 */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Gets name of this field. 
	 * @return Name of form field (sent to the server) or <code>null</code>
	 * if this control does not have a name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the current value of this item. 
	 * @return Value of the control which will be sent to the server. 
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Sets value of this control. If no default value was given, this
	 * value also becomes the default.
	 * @param value new value of the control.
	 * @throws NullPointerException if <code>value</code> is <code>null</code>
	 */
	public void setValue(String value) {
		if (value == null)
			throw new NullPointerException();
		
		// The first non-null value becomes the default only if none was given, so reset then
		// restores it.
		if (defaultValue == null)
			defaultValue = value;
		
		this.value = value;
	}
	
	/**
	 * Resets field to its default state.
	 */
	public void reset() {
		// With a null default, this sets value back to null.
		value = defaultValue;
	}
}
