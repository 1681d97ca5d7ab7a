/*
 * Tests ExecutionContext against an in-memory HSQLDB table t holding rows (1,'a'), (2,'b') and
 * (3,'c'), created in open and discarded by SHUTDOWN in close. Each test builds a ConnectedProfile
 * through profile, registers its statement 0 on the context, runs it, releases it, and only then
 * reads rows, update counts or warnings, so every assertion checks what the context keeps after
 * release. nestedCount is called by the database during an outer query and reaches the same
 * context through the static s_ctx, because HSQLDB calls it as a static method with no test
 * instance.
 */
package sqlj.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.RTStatement;

/**
 * The jobs of ExecutionContext on an in-memory HSQLDB, one test each.
 */
public class ExecutionContextTest
{
  private Connection m_con;
  /**
   * JUnit 4 makes a new test instance for each test, so settings such as max rows never carry from
   * one test to the next.
   */
  private ExecutionContext m_ctx = new ExecutionContext();

  // The context that nestedCount, run by the database inside an outer statement, uses.
  private static ExecutionContext s_ctx;

  @Before
  public void open() throws SQLException
  {
    // HSQLDB lets SQL routines call only Java methods whose class matches this property, which
    // nested_count needs to reach nestedCount.
    System.setProperty("hsqldb.method_class_names", "sqlj.runtime.ExecutionContextTest.*");
    m_con = DriverManager.getConnection("jdbc:hsqldb:mem:test", "SA", "");
    try (Statement ddl = m_con.createStatement())
    {
      ddl.execute("CREATE TABLE t (id INT, v VARCHAR(20))");
      ddl.execute("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    }
  }

  @After
  public void close() throws SQLException
  {
    try (Statement stmt = m_con.createStatement())
    {
      // SHUTDOWN drops the in-memory database, so the next open can create table t again without a
      // clash.
      stmt.execute("SHUTDOWN");
    }
  }

  private ConnectionContext profile(String... sql)
  {
    ConnectedProfile profile = new ConnectedProfile(m_con, sql);
    // Every key maps to the same profile, so the section index given to registerStatement alone
    // picks the SQL text.
    return key -> profile;
  }

  private static List<String> rows(ResultSet rs) throws SQLException
  {
    List<String> rows = new ArrayList<>();
    while (rs.next())
      rows.add(rs.getString(1));
    // A query's statement is set to close on completion in executeComplete, so closing the result
    // set here also closes that statement.
    rs.close();
    return rows;
  }

  private ResultSet query(ConnectionContext conCtx) throws SQLException
  {
    m_ctx.registerStatement(conCtx, null, 0);
    ResultSet rs = m_ctx.executeQuery().getJDBCResultSet();
    // Release comes before any row is read, so callers rely on query rows outliving the release.
    m_ctx.releaseStatement();
    return rs;
  }

  @Test
  public void settingsReachEachStatement() throws SQLException
  {
    ConnectionContext conCtx = profile("SELECT id FROM t ORDER BY id");
    // HSQLDB ignores max field size but refuses a negative one: failuresLeaveTheContextUsable.
    m_ctx.setMaxRows(2);
    m_ctx.setQueryTimeout(5);
    ResultSet rs = query(conCtx);
    // The timeout shows on the JDBC statement behind the result set, so the setting was applied at
    // registration.
    assertEquals(5, rs.getStatement().getQueryTimeout());
    assertEquals(List.of("1", "2"), rows(rs));

    // In JDBC a max rows of 0 means no limit, so all three rows come back and the new setting
    // reaches the next statement.
    m_ctx.setMaxRows(0);
    assertEquals(List.of("1", "2", "3"), rows(query(conCtx)));
  }

  @Test
  public void updateCountAndWarningsDescribeTheReleasedStatement() throws SQLException
  {
    ConnectionContext conCtx = profile("UPDATE t SET v = ? WHERE id = ?");
    RTStatement stmt = m_ctx.registerStatement(conCtx, null, 0);
    stmt.setObject(1, "x");
    stmt.setObject(2, 9);
    // No row has id 9, so zero rows change, and HSQLDB adds a warning with SQLState 02000, no
    // data.
    assertEquals(0, m_ctx.executeUpdate());
    m_ctx.releaseStatement();
    assertEquals(0, m_ctx.getUpdateCount());
    assertEquals("02000", m_ctx.getWarnings().getSQLState());

    stmt = m_ctx.registerStatement(conCtx, null, 0);
    stmt.setObject(1, "x");
    stmt.setObject(2, 2);
    assertEquals(1, m_ctx.executeUpdate());
    m_ctx.releaseStatement();
    assertEquals(1, m_ctx.getUpdateCount());
    // The first statement's no-data warning does not carry over to the second.
    assertNull(m_ctx.getWarnings());
  }

  @Test
  public void queryRowsStayReadableAfterRelease() throws SQLException
  {
    ResultSet rs = query(profile("SELECT v FROM t ORDER BY id"));
    assertEquals(ExecutionContext.QUERY_COUNT, m_ctx.getUpdateCount());
    assertEquals(List.of("a", "b", "c"), rows(rs));
  }

  @Test
  public void severalResultsAreReturnedInTurnAndDrained() throws SQLException
  {
    try (Statement ddl = m_con.createStatement())
    {
      // The CALL's leading update count comes before the two result sets.
      ddl.execute("CREATE PROCEDURE two_sets() READS SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC"
        + " DECLARE c1 CURSOR WITH RETURN FOR SELECT v FROM t WHERE id = 1;"
        + " DECLARE c2 CURSOR WITH RETURN FOR SELECT v FROM t WHERE id > 1 ORDER BY id;"
        + " OPEN c1; OPEN c2; END");
    }
    ConnectionContext conCtx = profile("CALL two_sets()");
    m_ctx.registerStatement(conCtx, null, 0);
    assertTrue(m_ctx.execute());
    m_ctx.releaseStatement();
    // The first result set holds c1's single row; its statement is kept to check later that the
    // context closed it.
    ResultSet first = m_ctx.getNextResultSet();
    Statement call = first.getStatement();
    assertEquals(List.of("a"), rows(first));
    assertEquals(List.of("b", "c"), rows(m_ctx.getNextResultSet()));
    assertNull(m_ctx.getNextResultSet());
    // Once the results run out the context has closed the CALL statement, and further calls keep
    // returning null.
    assertTrue(call.isClosed());
    assertNull(m_ctx.getNextResultSet());

    // Results still pending when the next statement registers are drained and the statement closed.
    m_ctx.registerStatement(conCtx, null, 0);
    m_ctx.execute();
    m_ctx.releaseStatement();
    // Only the first of the two result sets is fetched here, so the second is still pending when
    // query registers.
    call = m_ctx.getNextResultSet().getStatement();
    assertEquals(List.of("a", "b", "c"), rows(query(profile("SELECT v FROM t ORDER BY id"))));
    assertTrue(call.isClosed());
  }

  /**
   * Run by the database for each outer row: registers and runs its own statement on s_ctx.
   */
  public static int nestedCount(int id) throws SQLException
  {
    // In an HSQLDB Java routine this URL gives the connection of the SQL statement calling it.
    Connection con = DriverManager.getConnection("jdbc:default:connection");
    ConnectedProfile profile = new ConnectedProfile(con, "SELECT COUNT(*) FROM t WHERE id <= ?");
    // Runs while the outer query on the same context is still executing.
    RTStatement stmt = s_ctx.registerStatement(key -> profile, null, 0);
    stmt.setObject(1, id);
    ResultSet rs = s_ctx.executeQuery().getJDBCResultSet();
    s_ctx.releaseStatement();
    rs.next();
    // The count of ids not above id, such as 2 for id 2, which makes row b read as "b2".
    return rs.getInt(1);
  }

  @Test
  public void nestedExecutionKeepsTheOuterResults() throws SQLException
  {
    try (Statement ddl = m_con.createStatement())
    {
      ddl.execute("CREATE FUNCTION nested_count(id INT) RETURNS INT READS SQL DATA LANGUAGE JAVA"
        + " EXTERNAL NAME 'CLASSPATH:sqlj.runtime.ExecutionContextTest.nestedCount'");
    }
    s_ctx = m_ctx;
    ResultSet rs = query(profile("SELECT v || nested_count(id) FROM t ORDER BY id"));
    assertEquals(ExecutionContext.QUERY_COUNT, m_ctx.getUpdateCount());
    // Each value is v joined to its nested count, such as 'c' with 3 giving "c3", and the outer
    // update count above is still QUERY_COUNT.
    assertEquals(List.of("a1", "b2", "c3"), rows(rs));
  }

  @Test(timeout = 60000)
  public void cancelEndsTheRunningStatement() throws Exception
  {
    try (Statement ddl = m_con.createStatement())
    {
      ddl.execute("CREATE TABLE big (n INT)");
      // A thousand rows make the triple cross join 10^9 combinations, long enough to still be
      // running when a cancel arrives.
      ddl.execute("INSERT INTO big SELECT * FROM UNNEST(SEQUENCE_ARRAY(1, 1000, 1))");
    }
    m_ctx.registerStatement(profile("SELECT COUNT(*) FROM big a, big b, big c"), null, 0);
    // Cancels again and again until the query ends, so the test cannot hang on the timing.
    Thread canceller = new Thread(() ->
    {
      try
      {
        // Two hundred tries 50 ms apart keep cancelling for about ten seconds.
        for (int i = 0; i < 200; i++)
        {
          Thread.sleep(50);
          m_ctx.cancel();
        }
      }
      catch (Exception e)
      {
        // the statement has ended
      }
    });
    canceller.start();
    try
    {
      m_ctx.executeQuery();
      fail("the query was not cancelled");
    }
    catch (SQLException expected)
    {
    }
    finally
    {
      // The interrupt breaks the canceller out of its sleep, and its catch ends the thread.
      canceller.interrupt();
      // Released even after the failure, so the next registration starts clean.
      m_ctx.releaseStatement();
    }
  }

  @Test
  public void failuresLeaveTheContextUsable() throws SQLException
  {
    ConnectionContext conCtx = profile("SELECT v FROM t ORDER BY id");
    // The setting is applied when the statement registers, and HSQLDB refuses -1, so registration
    // throws.
    m_ctx.setMaxFieldSize(-1);
    try
    {
      m_ctx.registerStatement(conCtx, null, 0);
      fail("max field size -1 was accepted");
    }
    catch (SQLException expected)
    {
    }
    assertEquals(ExecutionContext.EXCEPTION_COUNT, m_ctx.getUpdateCount());
    m_ctx.setMaxFieldSize(0);
    assertEquals(List.of("a", "b", "c"), rows(query(conCtx)));

    // The row with id 2 makes the divisor id - 2 equal 0, so the update fails.
    m_ctx.registerStatement(profile("UPDATE t SET id = id / (id - 2)"), null, 0);
    try
    {
      m_ctx.executeUpdate();
      fail("division by zero did not fail");
    }
    catch (SQLException expected)
    {
    }
    m_ctx.releaseStatement();
    assertEquals(ExecutionContext.EXCEPTION_COUNT, m_ctx.getUpdateCount());
  }
}
