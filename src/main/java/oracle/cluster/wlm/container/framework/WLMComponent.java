/*
 * Base class of the components hosted by the container. The mediator drives every component
 * through the same lifecycle (init, crossRegister, activateTasks, and back through
 * deactivateTasks, unRegister, destroy) and records the step reached in m_Status.
 */
package oracle.cluster.wlm.container.framework;

public abstract class WLMComponent
{
    public enum ComponentStatus
    {
        CREATED, INITIALIZED, REGISTERED, ACTIVATED, DEACTIVATED, UNREGISTERED, DESTROYED
    }

    protected WLMMediator m_WLMMediator;

    protected WLMInstanceContext m_WLMInstanceContext;

    protected ComponentStatus m_Status;

    protected WLMComponent(WLMMediator mediator, WLMInstanceContext ctxt)
    {
        m_WLMMediator = mediator;
        m_WLMInstanceContext = ctxt;
        m_Status = ComponentStatus.CREATED;
    }

    protected abstract void init();

    protected abstract void crossRegister();

    protected abstract void activateTasks();

    protected abstract void deactivateTasks();

    protected abstract void unRegister();

    protected abstract void destroy();

    /**
     * Throws if a task of the component has failed.
     */
    public abstract void assertStillOK();

    /**
     * Called by the mediator after a new policy or policy set was stored.
     */
    public void updatePolicySetOrPolicy()
    {
    }
}
