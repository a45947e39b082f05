/*
 * Stand-in for the JDBC driver's callable statement (the driver can't be had here): the stand-in's
 * statements (standin.StandinJdbc) are proxies of this interface, so a collection OUT parameter
 * can be read with getARRAY.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement
{
    ARRAY getARRAY(int parameterIndex) throws SQLException;
}
