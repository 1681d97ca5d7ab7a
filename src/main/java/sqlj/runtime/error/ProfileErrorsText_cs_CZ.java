/*
 * Gives the cs_CZ locale its own copy of the same keyed templates, so a ResourceBundle lookup for
 * that locale resolves here before the cs class.
 */
package sqlj.runtime.error;

import java.util.ListResourceBundle;

public class ProfileErrorsText_cs_CZ extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Lookups go by key, so the order of the entries has no effect.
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
