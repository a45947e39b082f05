/*
 * Stand-in for the JDBC driver's data source (the driver can't be had here): getConnection logs in
 * to the in-memory stand-in database named by the service of the URL
 * jdbc:oracle:thin:@//host:port/<db>:dedicated/<inst> (see standin.StandinDatabase).
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import standin.StandinJdbc;

public class OracleDataSource
{
    private String m_user;

    private String m_password;

    private String m_url;

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public void setURL(String url)
    {
        m_url = url;
    }

    public void setLoginTimeout(int timeout)
    {
        // the in-memory stand-in answers at once, so no timeout applies
    }

    public void setConnectionProperties(Properties properties)
    {
        // as above: the only property set is a read timeout
    }

    public Connection getConnection() throws SQLException
    {
        return StandinJdbc.connect(m_url, m_user, m_password);
    }
}
