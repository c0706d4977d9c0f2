package app.browser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A form (also known as &quot;gather&quot; in WML).
 */
public class Form2 {
	private String action;
	private String method;
	private String encoding;
	private String acceptCharset;

	/**
	 * Every field, including radio buttons, in the order they were added; this order is the
	 * submission order.
	 */
	private Vector fields; /* List of FormField */
	/**
	 * Radio buttons are also kept here so uncheckOthers can find the ones sharing a name.
	 */
	private Vector radioButtons; /* List of SelectableItem */

	/**
	 * Creates a new instance.
	 * 
	 * @param action
	 *            Action URL
	 * @param method
	 *            Request method.
	 * @param encoding
	 *            MIME type for form.
	 * @param acceptCharset
	 *            Character sets that the server accepts.
	 */
	Form2(String action, String method, String encoding, String acceptCharset) {

		this.action = action;
		this.method = method;
		this.encoding = encoding;
		this.acceptCharset = acceptCharset;

		fields = new Vector();
		radioButtons = new Vector();
	}

	/**
	 * Sets all other radio buttons with the same name as this control to
	 * <code>false</code>.
	 * 
	 * @param except
	 *            this control, so we have its name.
	 */
	void uncheckOthers(SelectableItem except) {
		Enumeration e = radioButtons.elements();
		while (e.hasMoreElements()) {
			SelectableItem o = (SelectableItem) e.nextElement();
			// Buttons are grouped by name only; a radio button with a null name is in no group.
			if (o != except && o.getName() != null && o.getName().equals(except.getName()))
				o.setSelected(false);
		}
	}

	/**
	 * Adds a radio button to internal list of radio buttons.
	 * 
	 * @param b
	 *            the radio button to add.
	 */
	void addRadio(SelectableItem b) {
		radioButtons.addElement(b);
		addField(b);
	}

	/**
	 * Adds a field to internal list of fields.
	 */
	void addField(FormField f) {
		fields.addElement(f);
	}

	/**
	 * Trims the internal lists to their size.
	 */
	void trim() {
		fields.trimToSize();
		radioButtons.trimToSize();
	}

	/**
	 * Submits this form.
	 * 
	 * @param canvas
	 *            BrowserCanvas that navigates to the form's action.
	 */
	public void submit(BrowserCanvas canvas) {
		// A multi-select field adds one pair per selected option, all under the same name; other
		// submittable fields add one pair each.
		Vector formValues = new Vector(fields.size());

		Enumeration e = fields.elements();
		while (e.hasMoreElements()) {
			FormField item = (FormField) e.nextElement();

			if (item.isSubmittable()) {
				if (item instanceof SelectionGroup
						&& ((SelectionGroup) item).isMultiple()) {
					String name = item.getName();
					Enumeration f = ((SelectionGroup) item).getItems().elements();
					while (f.hasMoreElements()) {
						Option o = (Option) (f.nextElement());
						if (o.isSelected())
							formValues.addElement(new FormValue(name, o.getValue()));
					}
				} else
					formValues.addElement(new FormValue(item.getName(), item.getValue()));
			}
		}

		FormValue[] fv = new FormValue[formValues.size()];
		formValues.copyInto(fv);

		// The current base URL is saved before leaving the page, so relative action URLs resolve
		// as they do for links.
		canvas.saveBaseUrl();
		canvas.navigateForm(action, method, encoding, fv, acceptCharset);
	}

	/**
	 * Resets all entries in the form to their initial state.
	 */
	public void reset() {
		java.util.Enumeration e = fields.elements();
		while (e.hasMoreElements())
			((FormField) e.nextElement()).reset();
	}
}
