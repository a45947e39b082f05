/*
 * Constants of the policy set shared by the database side of the workload manager.
 */
package oracle.cluster.wlm.dbwlm;

public class DBWLMServiceCommonImpl
{
    public enum policySetConst
    {
        EPS_DEFAULT_PCNAME("Default_pc");

        private final String m_Value;

        policySetConst(String value)
        {
            m_Value = value;
        }

        public String value()
        {
            return m_Value;
        }
    }
}
