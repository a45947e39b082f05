/*
 * Returns the password for the administrator named by FQDNAdminName, reporting lookup failures as
 * DBWLMPersistenceMgrException.
 */
package oracle.cluster.wlm.container.persistence;

import oracle.cluster.wlm.dbwlm.persistence.DBWLMPersistenceMgrException;

public interface PasswdFetcher
{
    public String getPasswd(String FQDNAdminName)
            throws DBWLMPersistenceMgrException;
}
