package sqlj.runtime.profile;

import java.sql.ResultSet;

/**
 * The result of a query run through RTStatement.executeRTQuery.
 */
public class RTResultSet
{
  private ResultSet m_resultSet;

  public RTResultSet(ResultSet resultSet)
  {
    m_resultSet = resultSet;
  }

  public ResultSet getJDBCResultSet()
  {
    return m_resultSet;
  }
}
