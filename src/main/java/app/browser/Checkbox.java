package app.browser;

/** Checkbox item. */
public class Checkbox extends FormField {
	/**
	 * Holds only the initial state for reset; the live state is the enabled flag in FormField.
	 */
	private boolean checked;
	
	/** Create a new instance. */
	Checkbox(String name, String value, boolean checked) {
		super(name, value, checked);
		this.checked = checked;
	}
	
	/** Gets whether this checkbox is currently selected. */
	public boolean isChecked() {
		// Checked means enabled and named, so an unnamed checkbox always reads as unchecked.
		return isSubmittable();
	}
	
	/** Sets whether this control is selected. */
	public void setChecked(boolean checked) {
		setEnabled(checked);
	}
	
	/** Resets the checkbox to its original selection status, given in the
	 * constructor.
	 */
	public void reset() {
		setChecked(checked);
	}
}
