/*
 * Declares the calls a queried contact item offers.
 */
package in.quasafen.sync.contacts;

import java.util.ArrayList;

public interface QueryContactItemInterface
{
  public ArrayList<String> ContactDetails();

  public void addMobileNumber(String mobile);

  public String getNickName();

}
