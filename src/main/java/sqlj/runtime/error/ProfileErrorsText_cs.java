/*
 * Supplies message templates for the cs locale, keyed by PRO- codes and read by Errors.getText,
 * which fills each {0} through MessageFormat.
 */
package sqlj.runtime.error;

import java.util.ListResourceBundle;

public class ProfileErrorsText_cs extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * getContents returns this shared array itself.
   */
  private static final Object[][] contents =
  {
    {"PRO-0007", "neplatná modalita: {0}"},
    {"PRO-0008", "nelze konkretizovat profil {0}"},
    {"PRO-0009", "nelze konkretizovat sériový profil {0}"},
    {"PRO-0010", "{0} není platný profil"},
    {"PRO-0016", "neplatný typ pøíkazu: {0}"},
    {"PRO-0018", "neplatný typ provedení: {0}"},
    {"PRO-0019", "neplatný typ výsledné sady: {0}"},
    {"PRO-0012", "neplatná role: {0}"},
    {"PRO-0014", "neplatný deskriptor: {0}"},
  };

}
