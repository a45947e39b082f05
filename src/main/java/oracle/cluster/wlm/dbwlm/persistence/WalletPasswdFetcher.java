/*
 * Reads the password of a database from the wallet file, a properties file of
 * <database name>=<password> lines, at each call, so a changed wallet is used at the next
 * connect.
 */
package oracle.cluster.wlm.dbwlm.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.cluster.wlm.container.persistence.PasswdFetcher;

public class WalletPasswdFetcher implements PasswdFetcher
{
    private final File m_WalletFile;

    public WalletPasswdFetcher(String walletFile)
    {
        m_WalletFile = new File(walletFile);
    }

    @Override
    public String getPasswd(String dbName) throws DBWLMPersistenceMgrException
    {
        if (!m_WalletFile.isFile())
        {
            throw new DBWLMNoWalletException("No wallet " + m_WalletFile);
        }
        Properties wallet = new Properties();
        try (InputStream in = new FileInputStream(m_WalletFile))
        {
            wallet.load(in);
        }
        catch (IOException ioe)
        {
            throw new DBWLMPersistenceMgrException("Cannot read wallet " + m_WalletFile + ": " + ioe);
        }
        String passwd = wallet.getProperty(dbName);
        if (passwd == null)
        {
            throw new DBWLMPersistenceMgrException("No password for " + dbName + " in wallet " +
                                                   m_WalletFile);
        }
        return passwd;
    }
}
