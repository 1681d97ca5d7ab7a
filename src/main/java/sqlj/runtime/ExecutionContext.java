/*
 * Tracks the SQL statements run through one context and applies its row-count, field-size and
 * timeout limits to each. The code expects each statement to go through registerStatement, then
 * executeUpdate, executeQuery or execute, then releaseStatement; the execute methods bracket the
 * call by raising and lowering a depth counter. A StatementStack keeps one StatementFrame per
 * nesting level, so a statement registered while another execution is running gets a fresh frame,
 * and the outer frame becomes current again when the outer execution ends. Warnings and the update
 * count are copied from a frame into this context when its statement is released.
 */
package sqlj.runtime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Stack;

import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.RTResultSet;
import sqlj.runtime.profile.RTStatement;

public class ExecutionContext
{
  private int m_maxFieldSize;
  private int m_maxRows;
  private int m_queryTimeout;
  /**
   * Update count of the last released statement: a row count after an update, QUERY_COUNT after a
   * query or execute, or EXCEPTION_COUNT if execution never assigned one.
   */
  private int m_updateCount;
  private SQLWarning m_warnings;

  private StatementStack m_statementStack = 
    new StatementStack();

  /**
   * QUERY_COUNT equals the -1 that JDBC getUpdateCount gives when the current result is a result
   * set or no results remain; EXCEPTION_COUNT is what a frame reports until an execution assigns a
   * count.
   */
  public static final int QUERY_COUNT = -1;
  public static final int EXCEPTION_COUNT = -2;

  private static final boolean DEBUG = false;

  public synchronized int getMaxFieldSize()
  { 
    return m_maxFieldSize; 
  }

  public synchronized void setMaxFieldSize(int value)
  { 
    m_maxFieldSize = value; 
  }

  public synchronized int getMaxRows()
  { 
    return m_maxRows; 
  }

  public synchronized void setMaxRows(int value)
  { 
    m_maxRows = value; 
  }

  public synchronized int getQueryTimeout()
  { 
    return m_queryTimeout; 
  }

  public synchronized void setQueryTimeout(int value)
  { 
    m_queryTimeout = value; 
  }

  public synchronized SQLWarning getWarnings()
  { 
    return m_warnings; 
  }

  public synchronized int getUpdateCount()
  { 
    return m_updateCount; 
  }

  /**
   * Cancels the innermost frame's statement, or the statement of the frame below it when the
   * innermost frame has none yet.
   */
  public void cancel() throws SQLException
  {
    m_statementStack.cancelCurrent();
  }

  public RTStatement registerStatement(ConnectionContext conCtx,
    Object key, int secIdx) throws SQLException
  {
    ConnectedProfile profile = conCtx.getConnectedProfile(key);
    RTStatement stmt = m_statementStack.setStatement(profile, secIdx);


    boolean popOnError = true; // must release statement on error
    try
    {
      // Zero in any limit means unset, so the statement keeps its own default.
      if (m_maxRows != 0)
        stmt.setMaxRows(m_maxRows);

      if (m_maxFieldSize != 0)
        stmt.setMaxFieldSize(m_maxFieldSize);

      if (m_queryTimeout != 0)
        stmt.setQueryTimeout(m_queryTimeout);

      // Reached only when every setter succeeded; if one throws, the finally releases the
      // just-registered statement so the frame does not keep it.
      popOnError = false;
    }
    finally
    {
      if (popOnError)
        releaseStatement();
    }

    return stmt;
  }

  public int executeUpdate() throws SQLException
  {
    // startExec raises the call depth, so any statement registered during this execution gets a
    // new frame; endExec in the finally lowers it and discards that nested frame even when
    // execution throws.
    startExec();
    try {
      return getFrame().executeUpdate();
    } finally {
      endExec();
    }
  }

  public RTResultSet executeQuery() throws SQLException
  {
    startExec();
    try {
      return getFrame().executeQuery();
    } finally {
      endExec();
    }
  }

  public boolean execute() throws SQLException
  {
    startExec();
    try {
      return getFrame().execute();
    } finally {
      endExec();
    }
  }

  /**
   * Returns the next result set of the current statement.
   */
  
  public synchronized ResultSet getNextResultSet()
  	throws SQLException
  {
    StatementFrame frame = getFrame();
    
    // With no registered statement there are no results, so null is returned and the warnings are
    // left unchanged.
    if (frame.getStatement() != null) {
      try {
    	return frame.getNextResultSet();
      }
      finally {
        // Warnings are copied even when fetching throws.
        m_warnings = frame.getWarnings();
      }
    }
    else
      return null;
  }

  public void releaseStatement()
    throws SQLException
  {
    // The finally copies the frame's warnings and update count into this context even if the
    // release throws, so getWarnings and getUpdateCount describe the statement just released.
    StatementFrame frame = getFrame();
    try {
      frame.releaseStatement();
    }
    finally {
      m_warnings = frame.getWarnings();
      m_updateCount = frame.getUpdateCount();
    }
  }

  private StatementFrame getFrame()
  {
    return m_statementStack.getFrame();
  }

  private void startExec()
  {
    m_statementStack.pushFrame();
  }

  private void endExec()
    throws SQLException
  {
    m_statementStack.popFrame();
  }

  private static void assertTrue(boolean condition)
  {
    // These checks do nothing unless DEBUG is true, which it is not here.
    if (DEBUG && !condition)
      throw new Error("ExecutionContext inconsistency detected");
  }

  /**
   * m_frame is the frame for the current nesting level, and outer levels' frames wait on the stack.
   * After a registration, stack size equals call depth.
   */
  private static class StatementStack
  {
    /**
     * Number of execute calls currently in progress on this context.
     */
    private int m_callDepth;
    private Stack<StatementFrame> m_statementStack = new Stack<>();
    private StatementFrame m_frame = new StatementFrame(this);
    
    StatementFrame getFrame()
    {
      return m_frame;
    }

    /**
     * Synchronized with releaseStatement(frame), so the statement cannot be set to null between
     * the check and the cancel.
     */
    synchronized void cancelCurrent() throws SQLException
    {
      if (m_frame.getStatement() != null)
        m_frame.cancel();
      else if (!m_statementStack.empty())
        m_statementStack.peek().cancel();
    }

    synchronized RTStatement setStatement(ConnectedProfile profile, int secIdx) 
      throws SQLException
    {
      // Fewer saved frames than the depth means this registration happens inside a running
      // execution: at depth 1 with an empty stack, for example, the outer frame is saved and a new
      // one started. Otherwise the current frame is reused, after draining and releasing any
      // results its previous statement still holds.
      if (m_statementStack.size() < m_callDepth) {
        m_statementStack.push(m_frame);
        m_frame = new StatementFrame(this);
      }
      else
        m_frame.cleanupResults();

      assertTrue(m_frame.getStatement() == null);
      assertTrue(m_statementStack.size() == m_callDepth);

      RTStatement  stmt = profile.getStatement(secIdx);
      m_frame.setStatement(stmt);

      return stmt;
    }

    void pushFrame()
    {
      m_callDepth++;
    }

    void popFrame() throws SQLException
    {
      // Example: an outer execute at depth 1 whose nested registration pushed one frame ends at
      // depth 0 with a stack size of 1, so the nested frame is cleaned up and the outer frame is
      // current again for its own releaseStatement.
      m_callDepth--;

      // m_frame must be discarded
      if (m_statementStack.size() > m_callDepth) {
        doPopFrame();
      }

      assertTrue(m_statementStack.size() == m_callDepth);
    }

    private synchronized void doPopFrame() throws SQLException
    {
      m_frame.cleanupResults();
      m_frame = m_statementStack.pop();
    }

    synchronized void releaseStatement(StatementFrame frame)
    {
      assertTrue(m_frame == frame);
      frame.m_stmt = null;
    }
  }

  private static class StatementFrame
  {
    /**
     * Package-visible so that StatementStack can clear it while holding its lock.
     */
    RTStatement m_stmt;

    private int m_updateCount;
    private SQLWarning m_warnings;
    /**
     * m_executeResult stays true while execute has left a result set current that getNextResultSet
     * has not yet returned; m_holdStmt keeps the statement open across releaseStatement while
     * results may remain.
     */
    private boolean m_executeResult = false;
    private boolean m_holdStmt = false;

    private StatementStack m_lock;

    /**
     * Set when releaseStatement was deferred because results were still held; cleanupResults
     * drains them later.
     */
    private boolean m_pendingResults = false;

    StatementFrame(StatementStack lock)
    {
      m_lock = lock;
    }

    SQLWarning getWarnings()
    {
      return m_warnings;
    }

    int getUpdateCount()
    {
      return m_updateCount;
    }

    void cancel() throws SQLException
    {
      m_stmt.cancel();
    }

    RTStatement getStatement()
    {
      return m_stmt;
    }

    void setStatement(RTStatement stmt)
    {
      m_updateCount = EXCEPTION_COUNT;
      m_warnings = null;
      m_holdStmt = false;
      m_executeResult = false;

      m_stmt = stmt;
      m_pendingResults = false;
    }

    int executeUpdate() throws SQLException
    {
      m_updateCount = m_stmt.executeUpdate();
      return m_updateCount;
    }

    RTResultSet executeQuery() throws SQLException
    {
      RTResultSet rs = m_stmt.executeRTQuery();
      m_updateCount = QUERY_COUNT;

      return rs;
    }

    boolean execute() throws SQLException
    {
      boolean isDone = m_stmt.execute();
      // Skips leading update counts: it stops at a result set (true) or when getUpdateCount gives
      // -1, meaning no more results.
      while (!isDone && (m_stmt.getUpdateCount() != QUERY_COUNT))
        isDone = m_stmt.getMoreResults();

      m_executeResult = isDone;
      // A result set is pending only when isDone is true, so only then is the statement held past
      // releaseStatement.
      m_holdStmt = isDone;

      m_updateCount = QUERY_COUNT;

      return isDone;
    }

    /**
     * Returns the next result set.
     */
    
    ResultSet getNextResultSet() throws SQLException
    {
      if (m_stmt == null)
        return null;
      
      boolean isQuery = true;
      try {
        // After execute, the first call returns the result set that execute already stopped on
        // instead of moving past it.
        if (!m_executeResult) 
          // skip update counts until a result set or the end of results
          while (!m_stmt.getMoreResults())
		  {
            // getMoreResults returning false with a count of -1 means the results are exhausted.
            if (m_stmt.getUpdateCount() == QUERY_COUNT) {
		      isQuery = false;
		      break;
		    }
		  }
        
        else {
          isQuery = true;
          m_executeResult = false;
        }
        
	    if (isQuery) {
          ResultSet rs = m_stmt.getResultSet();
          m_warnings = m_stmt.getWarnings();

          return rs;
        }
      } catch (SQLException e) {
        // On failure the hold is dropped so the statement is really released; any error from
        // releasing is chained onto the original exception, which is rethrown.
        m_holdStmt = false;
        try {
          releaseStatement();
        } catch (SQLException e2) {
          // keep the first exception
          e.setNextException(e2);
        } finally {
          throw e;
        }
      }

      // No more results, so the statement is released for good.
      m_holdStmt = false;
      releaseStatement();
      return null;
    }
    
    void cleanupResults() throws SQLException
    {
      if (m_stmt == null)
        return;

      // Each getNextResultSet call advances once; the last call releases the statement and returns
      // null, which ends the loop.
      assertTrue(m_pendingResults);
      while (getNextResultSet() != null);

      assertTrue(!m_pendingResults);
      assertTrue(m_stmt == null);
    }

    void releaseStatement() throws SQLException
    {
      // The stack sets m_stmt to null under its lock, warnings are then read from the local copy,
      // and executeComplete runs even if reading the warnings fails.
      if (!m_holdStmt) {
        m_pendingResults = false;
        RTStatement stmt = m_stmt;
        m_lock.releaseStatement(this);

        try {
          m_warnings = stmt.getWarnings();
        } finally {
           // Release any state associated with this statement.
	       stmt.executeComplete();
        }
      }
      else {
        // Held: the statement stays in the frame with its results pending, to be drained by
        // cleanupResults or getNextResultSet.
        m_pendingResults = true;
        m_warnings = m_stmt.getWarnings();
      }
    }
  }
}
