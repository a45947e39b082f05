/*
 * Stand-in for the JDBC driver's type codes (the driver can't be had here): the three codes that
 * DBConnection registers OUT parameters with, equal to the java.sql.Types values.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
    public static final int INTEGER = Types.INTEGER;

    public static final int VARCHAR = Types.VARCHAR;

    public static final int NUMBER = Types.NUMERIC;
}
