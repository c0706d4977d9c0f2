package app.browser;

/** An option in a &quot;select&quot; list. */
public class Option {
	private SelectionGroup owner;
	private String label;
	private String value;
	private boolean defaultSelected;
	private boolean selected;
	
	/** Creates a new instance. 
	 *  @param owner Parent form field.
	 *  @param label Option text.
	 *  @param value Value for option.
	 *  @param defaultSelected Whether option is selected by default.
	 */
	public Option(SelectionGroup owner, String label, String value,
			boolean defaultSelected) {
		this.owner = owner;
		setLabel(label);
		setValue(value);
		this.defaultSelected = defaultSelected;
		setSelected(defaultSelected);
	}
	
	/** Gets whether this option is selected. */
	public boolean isSelected() {
		return selected;
	}
	
	/** Sets whether this option is selected. */
	public void setSelected(boolean selected) {
		this.selected = selected;
		// In a single-select group, choosing one option clears the others; the constructor does
		// the same for a default-selected option.
		if (selected && owner != null && !owner.isMultiple())
			owner.deselectOthers(this);
	}
	
	/** Gets the text for this option. */
	public String getLabel() {
		return label;
	}
	
	/** Sets the text for this option. */
	public void setLabel(String label) {
		// Label and value are never null, so the constructor rejects null as well.
		if (label == null)
			throw new NullPointerException();
		this.label = label;
	}
	
	/** Gets the value for this option. */
	public String getValue() {
		return value;
	}
	
	/** Sets the value for this option. */
	public void setValue(String value) {
		if (value == null)
			throw new NullPointerException();
		this.value = value;
	}
	
	/** Resets the option to its default selection state.  */
	public void reset() {
		setSelected(defaultSelected);
	}
}
