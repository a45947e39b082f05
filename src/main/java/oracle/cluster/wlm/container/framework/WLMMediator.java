/*
 * Holds the current policy and topology and drives the lifecycle of the components added to it:
 * start runs each step on every component before the next step begins, stop walks the steps back
 * on the components that reached the step before. A new policy is handed to every component; a
 * new topology is only stored, and the components read it at their next cycle.
 */
package oracle.cluster.wlm.container.framework;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.wlm.container.framework.WLMComponent.ComponentStatus;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

public class WLMMediator
{
    private volatile PolicyInfo m_PolicyInfo;

    private volatile TopologySnapshot m_TopologySnapshot;

    private final List<WLMComponent> m_Components = new ArrayList<WLMComponent>();

    public WLMMediator(PolicyInfo policyInfo, TopologySnapshot topology)
    {
        m_PolicyInfo = policyInfo;
        m_TopologySnapshot = topology;
    }

    public PolicyInfo getPolicyInfo()
    {
        return m_PolicyInfo;
    }

    public TopologySnapshot getTopologySnapshot()
    {
        return m_TopologySnapshot;
    }

    public synchronized void addComponent(WLMComponent component)
    {
        m_Components.add(component);
    }

    public synchronized void start()
    {
        for (WLMComponent c : m_Components)
        {
            c.init();
            c.m_Status = ComponentStatus.INITIALIZED;
        }
        for (WLMComponent c : m_Components)
        {
            c.crossRegister();
            c.m_Status = ComponentStatus.REGISTERED;
        }
        for (WLMComponent c : m_Components)
        {
            c.activateTasks();
            c.m_Status = ComponentStatus.ACTIVATED;
        }
    }

    public synchronized void stop()
    {
        for (WLMComponent c : m_Components)
        {
            if (c.m_Status == ComponentStatus.ACTIVATED)
            {
                c.deactivateTasks();
                c.m_Status = ComponentStatus.DEACTIVATED;
            }
        }
        for (WLMComponent c : m_Components)
        {
            if (c.m_Status == ComponentStatus.DEACTIVATED)
            {
                c.unRegister();
                c.m_Status = ComponentStatus.UNREGISTERED;
            }
        }
        for (WLMComponent c : m_Components)
        {
            if (c.m_Status == ComponentStatus.UNREGISTERED)
            {
                c.destroy();
                c.m_Status = ComponentStatus.DESTROYED;
            }
        }
    }

    public synchronized void assertStillOK()
    {
        for (WLMComponent c : m_Components)
        {
            c.assertStillOK();
        }
    }

    public void setPolicyInfo(PolicyInfo policyInfo)
    {
        m_PolicyInfo = policyInfo;
        List<WLMComponent> components;
        synchronized (this)
        {
            components = new ArrayList<WLMComponent>(m_Components);
        }
        for (WLMComponent c : components)
        {
            c.updatePolicySetOrPolicy();
        }
    }

    public void setTopologySnapshot(TopologySnapshot topology)
    {
        m_TopologySnapshot = topology;
    }
}
