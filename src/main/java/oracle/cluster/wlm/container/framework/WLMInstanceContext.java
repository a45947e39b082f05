/*
 * What the components of one container instance share: the logger, whether single-stepping is
 * enabled for tests, and the test hook dispatcher.
 */
package oracle.cluster.wlm.container.framework;

import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.util.TestHookDispatcher;

public class WLMInstanceContext
{
    private final WLMLogger m_Logger;

    private final boolean m_SingleStepEnabled;

    private final TestHookDispatcher m_TestHookDispatcher = new TestHookDispatcher();

    public WLMInstanceContext(WLMLogger logger, boolean singleStepEnabled)
    {
        m_Logger = logger;
        m_SingleStepEnabled = singleStepEnabled;
    }

    public WLMLogger getLogger()
    {
        return m_Logger;
    }

    public boolean singleStepEnabled()
    {
        return m_SingleStepEnabled;
    }

    public TestHookDispatcher getTestHookDispatcher()
    {
        return m_TestHookDispatcher;
    }
}
