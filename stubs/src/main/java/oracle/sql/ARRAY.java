/*
 * Stand-in for the JDBC driver's collection value (the driver can't be had here): a collection
 * returned by the stand-in database, holding its elements in order.
 */
package oracle.sql;

import java.sql.SQLException;

public class ARRAY
{
    private final Datum[] m_elements;

    public ARRAY(Datum[] elements)
    {
        m_elements = elements.clone();
    }

    public Datum[] getOracleArray() throws SQLException
    {
        return m_elements.clone();
    }
}
