package sqlj.runtime.profile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A profile statement over the JDBC statement that ConnectedProfile prepared.
 */
public class RTStatement
{
  private PreparedStatement m_stmt;
  private boolean m_query = false;

  RTStatement(PreparedStatement stmt)
  {
    m_stmt = stmt;
  }

  /**
   * Binds input value i (1-based) before execution.
   */
  public void setObject(int index, Object value) throws SQLException
  {
    m_stmt.setObject(index, value);
  }

  public void setMaxRows(int value) throws SQLException
  {
    m_stmt.setMaxRows(value);
  }

  public void setMaxFieldSize(int value) throws SQLException
  {
    m_stmt.setMaxFieldSize(value);
  }

  public void setQueryTimeout(int value) throws SQLException
  {
    m_stmt.setQueryTimeout(value);
  }

  public int executeUpdate() throws SQLException
  {
    return m_stmt.executeUpdate();
  }

  public RTResultSet executeRTQuery() throws SQLException
  {
    RTResultSet rs = new RTResultSet(m_stmt.executeQuery());
    m_query = true;
    return rs;
  }

  public boolean execute() throws SQLException
  {
    return m_stmt.execute();
  }

  public int getUpdateCount() throws SQLException
  {
    return m_stmt.getUpdateCount();
  }

  public boolean getMoreResults() throws SQLException
  {
    return m_stmt.getMoreResults();
  }

  public ResultSet getResultSet() throws SQLException
  {
    return m_stmt.getResultSet();
  }

  public SQLWarning getWarnings() throws SQLException
  {
    return m_stmt.getWarnings();
  }

  public void cancel() throws SQLException
  {
    m_stmt.cancel();
  }

  /**
   * Release any state associated with this statement. A query's rows are read after release, so
   * its statement closes when the caller closes the result set.
   */
  public void executeComplete() throws SQLException
  {
    if (m_query)
      m_stmt.closeOnCompletion();
    else
      m_stmt.close();
  }
}
