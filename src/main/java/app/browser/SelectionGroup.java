package app.browser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A class to group select buttons.
 */
public class SelectionGroup
extends FormField
{
  // Collection of options
  private Vector items;

  // TRUE if multiple selection is allowed
  private boolean multiple;

  /**
   * Constructor.
   * @param name the field name
   * @param multiple TRUE if multiple selection is allowed
   */
  SelectionGroup(String name, boolean multiple)
  {
    // The field name is passed on with a null value; the group's value is derived from its options
    // instead.
    super(name,null,true);
    this.multiple = multiple;
    items = new Vector();
  }


  /**
   * Gets whether multiple selection is allowed or not.
   * @return TRUE if multiple selections allowed
   */
  public boolean isMultiple()
  {
    return multiple;
  }

  /**
   * Gets the form value associated with the first option that is
   * currently selected.
   * @return the form value (if any)
   */
  public String getValue()
  {
    int selectedIndex = getSelectedIndex();
    if (selectedIndex < 0)
      return null;
    else
      return ((Option)items.elementAt(selectedIndex)).getValue();
  }


  /**
   * Gets the text associated with this form field, which is displayed
   * on the button label.
   * @return the label of the first selected option or "(multiple)"
   */
  public String getDisplayText()
  {
    // An empty group returns null here before getSelectedIndex is reached, since its
    // 0-or-minus-one result would not index an empty vector.
    if (items.isEmpty())
      return null;
    else if (multiple)
      return "(multiple)";
    else
      return ((Option)items.elementAt(getSelectedIndex())).getLabel();
  }


  /**
   * Deselects all options except the one passed in.
   * @param exceptFor the option to leave as it is
   */
  void deselectOthers(Option exceptFor)
  {
    Enumeration e = items.elements();
    while (e.hasMoreElements())
    {
      // Options are compared by identity, so a different but equal option is still deselected.
      Option option = (Option)e.nextElement();
      if (option != exceptFor)
        option.setSelected(false);
    }
  }


  /**
   * Gets all the options.
   * @return vector of options
   */
  public Vector getItems()
  {
    // The live vector is returned, so callers that add options change this group directly.
    return items;
  }


  /**
   * Gets the index of the first selected option in the selection group.
   * @return the selected index, or -1 if none selected
   */
  public int getSelectedIndex()
  {
    int index = 0;
    Enumeration e = items.elements();
    while (e.hasMoreElements())
    {
      if (((Option)e.nextElement()).isSelected())
        return index;
      index++;
    }

    // With no option selected, a single-choice group reports its first option as selected, so
    // getValue and getDisplayText return the first option; a multiple-choice group reports -1 and
    // getValue returns null.
    return (multiple ? -1 : items.isEmpty() ? -1 : 0);
  }


  /**
   * Selects the given option for a simple selection group
   * Convenience method.
   * @param index item number to select
   */
  public void setSelectedIndex(int index)
  {
    // An index of -1 deselects every option, because no Option equals null; any other index must
    // lie within the items vector.
    if (index == -1)
      deselectOthers(null);
    else
      ((Option)items.elementAt(index)).setSelected(true);
  }


  /**
   * Resets the selected state.
   */
  public void reset()
  {
    Enumeration e = items.elements();
    while (e.hasMoreElements())
      ((Option)e.nextElement()).reset();
  }

}
