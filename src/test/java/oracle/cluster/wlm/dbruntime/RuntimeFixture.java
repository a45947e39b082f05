/*
 * Test fixture: joins a DBRuntime and the null MPA module in a mediator as the start does, with
 * the topology and policy that the start reads from conf/dbwlm.properties, over the stand-in
 * databases, with single-stepping on, so that each cycle() is one collection cycle.
 */
package oracle.cluster.wlm.dbruntime;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.dbwlm.DBWLMMain;
import oracle.cluster.wlm.dbwlm.persistence.WalletPasswdFetcher;
import oracle.cluster.wlm.mpa.MPAModuleNullImpl;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbrDBInfo;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

class RuntimeFixture
{
    final WLMLogger m_Logger = new WLMLogger(Logger.getLogger("oracle.cluster.wlm"));

    final WLMInstanceContext m_Ctxt = new WLMInstanceContext(m_Logger, true);

    final WLMMediator m_Mediator;

    final DBRuntime m_DBRuntime;

    final MPAModuleNullImpl m_MPA;

    private boolean m_Started;

    private boolean m_FreeRunning;

    /** the settings of conf/dbwlm.properties with the given lines of settings added or overridden */
    RuntimeFixture(String walletFile, String... settings)
    {
        Properties conf = settings(settings);
        m_Mediator = new WLMMediator(DBWLMMain.readPolicy(conf), DBWLMMain.readTopology(conf));
        m_DBRuntime = new DBRuntime(m_Mediator, m_Ctxt,
            new DBConnectionProviderImpl(new WalletPasswdFetcher(walletFile), m_Logger));
        m_MPA = new MPAModuleNullImpl(m_Mediator, m_Ctxt,
            Boolean.parseBoolean(conf.getProperty("mpa.enabled")));
        m_Mediator.addComponent(m_DBRuntime);
        m_Mediator.addComponent(m_MPA);
    }

    RuntimeFixture start()
    {
        m_Mediator.start();
        m_Started = true;
        return this;
    }

    RuntimeFixture cycles(int count)
    {
        for (int i = 0; i < count; i++)
        {
            m_DBRuntime.runTask();
        }
        return this;
    }

    void freeRun()
    {
        if (!m_FreeRunning)
        {
            m_DBRuntime.setFreeRunning();
            m_FreeRunning = true;
        }
    }

    /** single-stepped schedulers only stop once they run freely */
    void stop()
    {
        if (m_Started)
        {
            freeRun();
            m_Mediator.stop();
            m_Started = false;
        }
    }

    DbrDBInfo dbInfo(String db)
    {
        for (DbrDBInfo info : m_DBRuntime.getDbRuntimeData().getDbInfos())
        {
            if (info.getDbId().equals(db))
            {
                return info;
            }
        }
        return null;
    }

    /** the instance data of the database by instance name */
    Map<String, DbInstData> instData(String db)
    {
        Map<String, DbInstData> data = new HashMap<String, DbInstData>();
        for (DbInstData inst : dbInfo(db).getDbInstData())
        {
            data.put(inst.getInstId(), inst);
        }
        return data;
    }

    static PCMetrics pc(WLMInternalMetrics metrics, String pcName)
    {
        for (PCMetrics pcMetrics : metrics.getPCMetrics())
        {
            if (pcMetrics.getPCName().equals(pcName))
            {
                return pcMetrics;
            }
        }
        return null;
    }

    static WLMLogger quietLogger()
    {
        Logger quiet = Logger.getAnonymousLogger();
        quiet.setLevel(Level.OFF);
        return new WLMLogger(quiet);
    }

    /** conf/dbwlm.properties, then the lines of settings, each one or more properties lines */
    private static Properties settings(String... lines)
    {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream("conf/dbwlm.properties"))
        {
            conf.load(in);
            conf.load(new StringReader(String.join("\n", lines)));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return conf;
    }

    static PolicyInfo policy(String... settings)
    {
        return DBWLMMain.readPolicy(settings(settings));
    }

    static TopologySnapshot topology(String... settings)
    {
        return DBWLMMain.readTopology(settings(settings));
    }

    /** the settings of a database, its own default service, whose instances offer oltp */
    static String database(String sp, String db, String... insts)
    {
        StringBuilder settings = new StringBuilder("db." + db + ".serverpool=" + sp + "\ndb." + db +
            ".default_service=" + db + "\ndb." + db + ".instances=" + String.join(",", insts));
        for (String inst : insts)
        {
            settings.append("\ninst." + inst + ".connect=jdbc:oracle:thin:@//localhost:1521/" + db +
                ":dedicated/" + inst + "\ninst." + inst + ".services=oltp");
        }
        return settings.toString();
    }
}
