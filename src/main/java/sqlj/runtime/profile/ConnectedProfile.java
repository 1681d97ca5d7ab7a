package sqlj.runtime.profile;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A profile's SQL texts bound to a JDBC connection. Statement i is text i, prepared anew on each
 * call so every registration gets a statement of its own.
 */
public class ConnectedProfile
{
  private Connection m_connection;
  private String[] m_sqlTexts;

  public ConnectedProfile(Connection connection, String... sqlTexts)
  {
    m_connection = connection;
    m_sqlTexts = sqlTexts;
  }

  public RTStatement getStatement(int secIdx) throws SQLException
  {
    return new RTStatement(m_connection.prepareStatement(m_sqlTexts[secIdx]));
  }
}
