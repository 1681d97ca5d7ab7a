/*
 * Builds error text from a ResourceBundle and throws it as an SQLException carrying a given
 * SQLSTATE. The fixed-arity overloads wrap their arguments in an array and delegate to the array
 * forms. raiseError formats its message through getText, so a missing bundle or key produces a
 * fallback message instead of a lookup failure.
 */
package sqlj.runtime.error;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Errors
{
  // sqlstates
  public static final String DEFAULT_SQLSTATE = "46000";

  public static final String UNSUPPORTED_FEATURE_SQLSTATE = "46110";

  public static final String INVALID_CLASS_DECLARATION_SQLSTATE = "46120";
  public static final String INVALID_COLUMN_NAME_SQLSTATE = "46121";

  public static final String INVALID_PROFILE_STATE_SQLSTATE = "46130";

  public static void raiseError(String sqlState, ResourceBundle bundle, String key)
    throws SQLException
  {
    raiseError(sqlState, bundle, key, new Object[] {});
  }

  public static void raiseError(String sqlState, ResourceBundle bundle, String key, Object p0)
    throws SQLException
  {
    raiseError(sqlState, bundle, key, new Object[] { p0 });
  }

  public static void raiseError(String sqlState, ResourceBundle bundle, String key, Object p0, Object p1)
    throws SQLException
  {
    raiseError(sqlState, bundle, key, new Object[] { p0, p1 });
  }

  public static void raiseError(String sqlState, ResourceBundle bundle, String key, Object p0, Object p1, Object p2)
    throws SQLException
  {
    raiseError(sqlState, bundle, key, new Object[] { p0, p1, p2 });
  }

  /**
   * Always throws; it never returns normally.
   */
  public static void raiseError(String sqlState, ResourceBundle bundle, String key, Object[] params)
    throws SQLException
  {
    throw new SQLException(getText(bundle, key, params), sqlState);
  }

  public static String getText(ResourceBundle bundle, String key)
  {
    return getText(bundle, key, new Object[] {});
  }

  public static String getText(ResourceBundle bundle, String key, Object p0)
  {
    return getText(bundle, key, new Object[] { p0 });
  }

  public static String getText(ResourceBundle bundle, String key, Object p0, Object p1)
  {
    return getText(bundle, key, new Object[] { p0, p1 });
  }

  public static String getText(ResourceBundle bundle, String key, Object p0, Object p1, Object p2)
  {
    return getText(bundle, key, new Object[] { p0, p1, p2 });
  }

  public static String getText(ResourceBundle bundle, String key, Object[] params)
  {
    // A null bundle yields a fixed message naming the key instead of an error.
    if (bundle == null)
      return "unable to load resource bundle for message key " + key;

    try {
      // Placeholders in the bundle text are filled from params by position; for example, params
      // {"p"} turns "profile {0}" into "profile p".
      return MessageFormat.format(bundle.getString(key), params);
    } catch (MissingResourceException exc) {
      // Only a missing key is caught; any other exception from the bundle or the formatter
      // propagates to the caller.
      return "unable to find error message for key " + key;
    }
  }
}
