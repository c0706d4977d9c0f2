package app.browser;

public class SelectableItem extends FormField
{
  private boolean selected;
  private Form2 listener;

  /**
   * Only used if the element is an INPUT type=checkbox element
   * or an INPUT type=radio element.
   *
   * When the element is a control, the value attribute specifies the
   * initial value of the control.
   */
  SelectableItem(Form2 form, String name, String value,
                        boolean selected)
  {
    // The selected flag goes to the superclass too, and isSelected and setSelected work through
    // the superclass enabled/submittable state, not this field.
    super(name, value, selected);
    this.listener = form;
    this.selected = selected;
  }

  public boolean isSelected()
  {
    return this.isSubmittable();
  }

  public void setSelected(boolean value)
  {
    this.setEnabled(value);

    // Only checking an item asks the form to uncheck the others; unchecking never touches
    // siblings.
    if (value &&
        listener!=null)
      listener.uncheckOthers(this);
  }

  public void reset()
  {
    // The field keeps the constructor's initial state, so reset restores the checked state the
    // item was built with.
    this.setSelected(this.selected);
  }
}
