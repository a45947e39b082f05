/*
 * The container's logger: a java.util.logging.Logger behind the container's own log levels.
 */
package oracle.cluster.wlm.container.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WLMLogger
{
    /**
     * Each constant wraps the java.util.logging Level of the same name, so the container's seven
     * levels map one to one onto the standard ones.
     */
    public enum WLMLogLevel
    {
        FINEST(Level.FINEST), FINER(Level.FINER), FINE(Level.FINE), CONFIG(Level.CONFIG),
        INFO(Level.INFO), WARNING(Level.WARNING), SEVERE(Level.SEVERE);

        private final Level m_Level;

        WLMLogLevel(Level level)
        {
            m_Level = level;
        }
    }

    private final Logger m_Logger;

    public WLMLogger(Logger logger)
    {
        m_Logger = logger;
    }

    /**
     * Callers can ask this before building a costly message string, since the wrapped logger would
     * drop the line at a level it does not log.
     */
    public boolean isLoggable(WLMLogLevel level)
    {
        return m_Logger.isLoggable(level.m_Level);
    }

    public void log(WLMLogLevel level, String msg)
    {
        m_Logger.log(level.m_Level, msg);
    }

    public void log(WLMLogLevel level, String msg, Throwable thrown)
    {
        m_Logger.log(level.m_Level, msg, thrown);
    }

    public void log(WLMLogLevel level, String msg, Object param)
    {
        // The single parameter goes into the log record, where a formatter may put it in place of
        // {0} in the message.
        m_Logger.log(level.m_Level, msg, param);
    }
}
