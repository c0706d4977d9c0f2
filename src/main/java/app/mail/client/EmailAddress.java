/*
 * Holds a display name and an optional address, and renders them as "name (address)" or as the
 * name alone.
 */
package app.mail.client;

public class EmailAddress
{
  private String name;
  private String address;

  public EmailAddress(String name, String address)
  {
    this.name = name;
    this.address = address;
  }

  public String getName()
  {
    return this.name;
  }

  public String getAddress()
  {
    return this.address;
  }

  public String toString()
  {
    // With no address, the bare name is returned, which may be null; a null name beside an address
    // prints as "null".
    if (this.address!=null)
      return ""+this.name + " ("+this.address+")";

    return this.name;
  }
}
