/*
 * Stand-in for the JDBC driver (the driver can't be had here): connections, statements and result
 * sets are java.lang.reflect.Proxy objects whose handlers implement only the methods DBConnection
 * calls; any other one throws UnsupportedOperationException naming it. A statement binds its IN
 * parameters, has StandinDatabase run its SQL and keeps the OUT parameters; a connection keeps
 * its session (uncommitted work, the plan being uploaded) and commits or rolls it back.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;

public final class StandinJdbc
{
    // jdbc:oracle:thin:@//host:port/<db>:dedicated/<inst>
    private static final Pattern URL =
        Pattern.compile("jdbc:oracle:thin:@//[^/]+/([^:/]+)(?::[^/]*)?(?:/(.+))?");

    private StandinJdbc()
    {
    }

    /**
     * Log in to the stand-in database of the URL's service.
     */
    public static Connection connect(String url, String user, String password) throws SQLException
    {
        Matcher m = URL.matcher(String.valueOf(url));
        if (!m.matches())
        {
            throw new SQLException("stand-in driver: invalid URL " + url);
        }
        StandinDatabase.get(m.group(1)).login(user, password);
        return (Connection) new ConnectionHandler(m.group(1), m.group(2)).proxy(Connection.class);
    }

    private static UnsupportedOperationException unsupported(String name)
    {
        return new UnsupportedOperationException("stand-in driver: no method " + name);
    }

    /**
     * A value of the database as the type a getter returns (null reads as 0).
     */
    private static Object convert(Object value, Class<?> type)
    {
        if (type == String.class)
        {
            return (value == null) ? null : value.toString();
        }
        if (type != int.class && type != long.class && type != double.class)
        {
            return value;
        }
        BigDecimal number = (value == null) ? BigDecimal.ZERO : new BigDecimal(value.toString());
        if (type == int.class)
        {
            return number.intValue();
        }
        return (type == long.class) ? (Object) number.longValue() : (Object) number.doubleValue();
    }

    // Answers the Object methods of a proxy and hands every other call to call().
    private abstract static class Handler implements InvocationHandler
    {
        Object proxy(Class<?> type)
        {
            return Proxy.newProxyInstance(StandinJdbc.class.getClassLoader(), new Class<?>[] {type},
                this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class)
            {
                return name.equals("equals") ? (Object) (proxy == args[0]) :
                    name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : toString();
            }
            return call(name, method.getReturnType(), (args == null) ? new Object[0] : args);
        }

        abstract Object call(String name, Class<?> returns, Object[] args) throws SQLException;
    }

    private static final class ConnectionHandler extends Handler
    {
        private final String m_service;

        private final String m_inst;

        private final StandinDatabase.Session m_session = new StandinDatabase.Session();

        private boolean m_autoCommit = true;

        private boolean m_closed = false;

        ConnectionHandler(String service, String inst)
        {
            m_service = service;
            m_inst = inst;
        }

        // looked up at each call, so a reset() with a changed file reaches open connections too
        StandinDatabase db() throws SQLException
        {
            if (m_closed)
            {
                throw new SQLException("stand-in driver: the connection is closed");
            }
            return StandinDatabase.get(m_service);
        }

        Object call(String name, Class<?> returns, Object[] args) throws SQLException
        {
            if (name.equals("isClosed"))
            {
                return m_closed;
            }
            if (name.equals("close"))
            {
                // uncommitted work is dropped
                m_session.m_stream = null;
                m_closed = true;
                return null;
            }
            StandinDatabase db = db();
            if ((name.equals("prepareCall") || name.equals("prepareStatement")) && args.length == 1)
            {
                return new StatementHandler(this, (String) args[0]).proxy(OracleCallableStatement.class);
            }
            if (name.equals("setAutoCommit"))
            {
                // Unlike JDBC, where turning auto-commit on in the middle of a transaction commits
                // it, this stub only sets the flag, so pending work stays uncommitted until
                // commit() or the next statement runs.
                m_autoCommit = (Boolean) args[0];
            }
            else if (name.equals("commit"))
            {
                // JDBC's commit and rollback throw SQLException while auto-commit is on; this stub
                // commits or rolls back the session in either mode.
                db.commit(m_session);
            }
            else if (name.equals("rollback") && args.length == 0)
            {
                db.rollback(m_session);
            }
            else
            {
                throw unsupported(name);
            }
            return null;
        }
    }

    private static final class StatementHandler extends Handler
    {
        private final ConnectionHandler m_conn;

        private final String m_sql;

        private final Map<Integer, Object> m_in = new HashMap<Integer, Object>();

        private final Map<Integer, Object> m_out = new HashMap<Integer, Object>();

        private final List<Map<Integer, Object>> m_batch = new ArrayList<Map<Integer, Object>>();

        StatementHandler(ConnectionHandler conn, String sql)
        {
            m_conn = conn;
            m_sql = sql;
        }

        private Object run(Map<Integer, Object> in) throws SQLException
        {
            StandinDatabase db = m_conn.db();
            m_out.clear();
            Object result = db.execute(m_conn.m_session, m_conn.m_inst, m_sql, in, m_out);
            if (m_conn.m_autoCommit)
            {
                db.commit(m_conn.m_session);
            }
            return result;
        }

        Object call(String name, Class<?> returns, Object[] args) throws SQLException
        {
            boolean byIndex = (args.length > 0 && args[0] instanceof Integer);
            if (name.startsWith("set") && byIndex && args.length == 2)
            {
                // Any two-argument setter binds its second argument, so setNull(index, sqlType)
                // binds the type code rather than SQL NULL, unlike JDBC.
                m_in.put((Integer) args[0], args[1]);
                return null;
            }
            if (name.startsWith("get") && byIndex && args.length == 1)
            {
                return convert(m_out.get(args[0]), returns);
            }
            if (args.length > 0 && !name.equals("registerOutParameter"))
            {
                throw unsupported(name);
            }
            if (name.equals("execute"))
            {
                return run(m_in) instanceof StandinDatabase.Rows;
            }
            if (name.equals("executeUpdate"))
            {
                Object r = run(m_in);
                // JDBC's executeUpdate throws SQLException when the statement returns a result
                // set; this stub returns 0 instead.
                return (r instanceof Integer) ? r : 0;
            }
            if (name.equals("executeQuery"))
            {
                Object r = run(m_in);
                if (!(r instanceof StandinDatabase.Rows))
                {
                    throw new SQLException("stand-in driver: not a query: " + m_sql);
                }
                return new ResultSetHandler((StandinDatabase.Rows) r).proxy(ResultSet.class);
            }
            if (name.equals("addBatch"))
            {
                m_batch.add(new HashMap<Integer, Object>(m_in));
                return null;
            }
            if (name.equals("executeBatch"))
            {
                int[] counts = new int[m_batch.size()];
                for (int i = 0; i < counts.length; i++)
                {
                    counts[i] = (Integer) run(m_batch.get(i));
                }
                m_batch.clear();
                return counts;
            }
            // close() marks nothing here, so the statement still runs afterwards, where JDBC
            // throws SQLException on a closed statement.
            if (name.equals("close") || name.equals("registerOutParameter"))
            {
                // every OUT parameter of a call is filled by the database
                return null;
            }
            throw unsupported(name);
        }
    }

    private static final class ResultSetHandler extends Handler
    {
        private final StandinDatabase.Rows m_rows;

        private int m_pos = -1;

        ResultSetHandler(StandinDatabase.Rows rows)
        {
            m_rows = rows;
        }

        Object call(String name, Class<?> returns, Object[] args) throws SQLException
        {
            int size = m_rows.m_rows.size();
            // Closing keeps the rows readable, so next() and the getters still work afterwards,
            // where JDBC throws SQLException on a closed result set.
            if (name.equals("close"))
            {
                return null;
            }
            if (name.equals("next"))
            {
                m_pos = Math.min(m_pos + 1, size);
                return m_pos < size;
            }
            if (name.equals("isBeforeFirst"))
            {
                return m_pos < 0 && size > 0;
            }
            if (!name.startsWith("get") || args.length != 1)
            {
                throw unsupported(name);
            }
            // by position from 1, or by label without regard to case
            int column = (args[0] instanceof Integer) ? (Integer) args[0] - 1 : -1;
            for (int i = 0; i < m_rows.m_labels.length && column < 0; i++)
            {
                column = m_rows.m_labels[i].equalsIgnoreCase(args[0].toString()) ? i : -1;
            }
            if (column < 0 || column >= m_rows.m_labels.length)
            {
                throw new SQLException("stand-in driver: invalid column " + args[0]);
            }
            if (m_pos < 0 || m_pos >= size)
            {
                throw new SQLException("stand-in driver: no current row");
            }
            return convert(m_rows.m_rows.get(m_pos)[column], returns);
        }
    }
}
