/*
 * Provides an MPA module that never collects memory data. It answers every query with a fixed
 * value: the enabled flag passed to the constructor, no data available, a zero free-memory
 * threshold and an empty sample. The framework lifecycle hooks and the single-step test entry
 * points only write a FINEST log line. No state changes after construction, so the order in which
 * the hooks are called does not matter here.
 */
package oracle.cluster.wlm.mpa;

import oracle.cluster.wlm.container.framework.WLMComponent;
import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.log.WLMLogger.WLMLogLevel;
import oracle.wlm.rulefacts.MemoryMetrics;

/**
 * Cluster-wide Memory Pressure Analysis
 * 
 */
public class MPAModuleNullImpl extends WLMComponent implements MPAModule
{
   /**
    * Taken from the instance context in the constructor and used by every method that logs.
    */
   private final WLMLogger            m_WLMLogger;


    /** whether MPA is reported as enabled */
    private boolean                    m_enabled                      = true;


   /** Constructor
    * 
    * @param mediator
    * @param ctxt
    */
   public  MPAModuleNullImpl (WLMMediator mediator,
                              WLMInstanceContext ctxt,
                              boolean mpaEnabled)
   {
      super (mediator, ctxt);
      
      // m_WLMInstanceContext is inherited and is set by the super constructor, so this lookup must
      // come after that call.
      m_WLMLogger = m_WLMInstanceContext.getLogger();
      
      // Replaces the field's default of true, so the reported value always comes from the
      // constructor argument.
      m_enabled = mpaEnabled;
   }
   
   /**
    * Invoked by a unit test driver. No-op in this implementation; single-step
    * support must be enabled in the instance context.
    */
   public void runTask()
   {
      // The assert is checked only when assertions are enabled; otherwise the call just logs.
      assert m_WLMInstanceContext.singleStepEnabled();
      m_WLMLogger.log(WLMLogLevel.FINEST, "Running task (no-op in NullImpl)");
   }
   
   /**
    * Invoked by a unit test driver. No-op in this implementation; single-step
    * support must be enabled in the instance context.
    */
   public void setFreeRunning()
   {
      assert m_WLMInstanceContext.singleStepEnabled();
      m_WLMLogger.log(WLMLogLevel.FINEST, "Switching to free-running mode (no-op in NullImpl)");
   }

   public MemoryMetrics getSample()
   {
       // return empty sample
      return MemoryMetrics.getEmptySample();
   }


   @Override
   public boolean isMPAEnabled()
   {
       // Does not depend on data availability, so it can report true while isMPADataAvailable
       // still returns false.
       return m_enabled;
   }

   
   @Override
   public boolean isMPADataAvailable()
   {
       // Always false, whatever m_enabled holds.
       return false;
   }

   @Override
   public
   long getMPAFreeMemThreshold()
   {
       // Always zero; no threshold is ever computed.
       return 0;
   }

   /***************************************************************************
    * Framework methods ...
    **************************************************************************/

   @Override
   protected void init ()
   {
      // None of the lifecycle hooks acquire or release anything; each one only logs.
      m_WLMLogger.log(WLMLogLevel.FINEST, "Initialized Null MPAModule successfully");
   }

   @Override
   protected void crossRegister ()
   {
      m_WLMLogger.log(WLMLogLevel.FINEST, "Cross registered Null MPAModule implementation successfully");
   }

   @Override
   protected void activateTasks ()
   {
      
      m_WLMLogger.log(WLMLogLevel.FINEST, "Activated Null MPAModule implementation successfully");
   }

   @Override
   protected void deactivateTasks ()
   {
      m_WLMLogger.log(WLMLogLevel.FINEST, "Deactivated Null MPAModule implementation successfully");
   }

   @Override
   protected void unRegister ()
   {
      m_WLMLogger.log(WLMLogLevel.FINEST, "Unregistered Null MPAModule implementation successfully");
   }

   @Override
   protected void destroy ()
   {
      m_WLMLogger.log(WLMLogLevel.FINEST, "Destroyed Null MPAModule implementation successfully");
   }

   /**
    * Empty body: there is no internal state to check, so this never throws.
    */
   @Override
   public void assertStillOK()
   {
   }
}
