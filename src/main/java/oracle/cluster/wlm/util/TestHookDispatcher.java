/*
 * Runs the hook a test has set for a location, if any. Nothing in the program sets a hook.
 */
package oracle.cluster.wlm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestHookDispatcher
{
    public interface TestHook
    {
        void run(Object... args);
    }

    private final Map<TestHookLocation, TestHook> m_Hooks =
        new ConcurrentHashMap<TestHookLocation, TestHook>();

    public void setHook(TestHookLocation location, TestHook hook)
    {
        m_Hooks.put(location, hook);
    }

    public void invoke(TestHookLocation location, Object... args)
    {
        TestHook hook = m_Hooks.get(location);
        if (hook != null)
        {
            hook.run(args);
        }
    }
}
