/*
 * Checks Errors against the ProfileErrorsText bundles: formatting of arguments into a bundle's
 * text, the SQLState and message that raiseError throws with, the fallback texts for a missing
 * bundle or key, and that each locale loads its own bundle class.
 */
package sqlj.runtime.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Errors' texts, and the localized ProfileErrorsText bundles formatted through it.
 */
public class ErrorsTest
{
  private static ResourceBundle bundle(String locale)
  {
    // Bundle names use underscores but forLanguageTag needs hyphens, so "cs_CZ" becomes "cs-CZ".
    return ResourceBundle.getBundle("sqlj.runtime.error.ProfileErrorsText",
      Locale.forLanguageTag(locale.replace('_', '-')));
  }

  @Test
  public void textsAreFormattedOrFallBackToTheKey()
  {
    ResourceBundle cs = bundle("cs");
    assertEquals("neplatná role: 7", Errors.getText(cs, "PRO-0012", 7));
    try
    {
      Errors.raiseError(Errors.INVALID_PROFILE_STATE_SQLSTATE, cs, "PRO-0010", "p");
      fail("raiseError returned");
    }
    catch (SQLException e)
    {
      assertEquals("p není platný profil", e.getMessage());
      assertEquals("46130", e.getSQLState());
    }
    // A null bundle gives a fixed English text naming the key instead of throwing.
    assertEquals("unable to load resource bundle for message key PRO-0010",
      Errors.getText(null, "PRO-0010", "p"));
    assertEquals("unable to find error message for key PRO-9999", Errors.getText(cs, "PRO-9999"));
  }

  @Test
  public void eachLocaleGetsItsOwnBundle()
  {
    for (String locale : new String[] {"cs", "cs_CZ", "bg", "bg_BG"})
    {
      ResourceBundle bundle = bundle(locale);
      // The class name must match the exact locale, so cs_CZ falling back to the cs bundle fails
      // the test.
      assertEquals("ProfileErrorsText_" + locale, bundle.getClass().getSimpleName());
      // PRO-0010 starts with its {0}.
      assertEquals("p" + bundle.getString("PRO-0010").substring(3),
        Errors.getText(bundle, "PRO-0010", "p"));
    }
  }
}
