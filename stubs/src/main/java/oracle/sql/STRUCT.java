/*
 * Stand-in for the JDBC driver's record value (the driver can't be had here): a record of the
 * stand-in database, holding its attribute values in order.
 */
package oracle.sql;

import java.sql.SQLException;

public class STRUCT extends Datum
{
    private final Object[] m_attributes;

    public STRUCT(Object[] attributes)
    {
        m_attributes = attributes.clone();
    }

    public Object[] getAttributes() throws SQLException
    {
        return m_attributes.clone();
    }
}
