package sqlj.runtime;

import java.sql.SQLException;

import sqlj.runtime.profile.ConnectedProfile;

/**
 * Handed in by the caller of ExecutionContext.registerStatement; it names the profile, bound to a
 * connection, whose statements are run.
 */
public interface ConnectionContext
{
  ConnectedProfile getConnectedProfile(Object key) throws SQLException;
}
