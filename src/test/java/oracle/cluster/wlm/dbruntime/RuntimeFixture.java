/*
 * Test fixture: joins a DBRuntime and the null MPA module in a mediator as the start does, over
 * the stand-in databases, with single-stepping on, so that each cycle() is one collection cycle.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.dbwlm.persistence.WalletPasswdFetcher;
import oracle.cluster.wlm.mpa.MPAModuleNullImpl;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbrDBInfo;
import oracle.wlm.rulefacts.PerfObj;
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

    RuntimeFixture(String walletFile, boolean mpaEnabled, PolicyInfo policy,
                   TopologySnapshot topology)
    {
        m_Mediator = new WLMMediator(policy, topology);
        m_DBRuntime = new DBRuntime(m_Mediator, m_Ctxt,
            new DBConnectionProviderImpl(new WalletPasswdFetcher(walletFile), m_Logger));
        m_MPA = new MPAModuleNullImpl(m_Mediator, m_Ctxt, mpaEnabled);
        m_Mediator.addComponent(m_DBRuntime);
        m_Mediator.addComponent(m_MPA);
    }

    /** the topology and policy of conf/dbwlm.properties */
    RuntimeFixture(String walletFile)
    {
        this(walletFile, false, salesPolicy(), salesTopology());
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

    /** an instance of the database sales in the pool online */
    static DbInstConf inst(String inst, String... services)
    {
        return dbInst("online", "sales", inst, services);
    }

    static DbInstConf dbInst(String sp, String db, String inst, String... services)
    {
        return new DbInstConf(sp, db, inst,
            "jdbc:oracle:thin:@//localhost:1521/" + db + ":dedicated/" + inst, db,
            new HashSet<String>(Arrays.asList(services)));
    }

    static TopologySnapshot salesTopology()
    {
        return topology(inst("sales_1", "oltp", "report"), inst("sales_2", "oltp"));
    }

    static PolicyInfo salesPolicy()
    {
        return policy("oltp_pc=oltp@5000", "report_pc=report", "Default_pc=");
    }

    static TopologySnapshot topology(DbInstConf... insts)
    {
        return new TopologySnapshot("cluster1", Arrays.asList(insts));
    }

    /** each PC as name=service,service@objective; without an objective it is measure-only */
    static PolicyInfo policy(String... pcs)
    {
        Map<String, Set<String>> pcServices = new LinkedHashMap<String, Set<String>>();
        Map<String, PerfObj> perfObjs = new LinkedHashMap<String, PerfObj>();
        for (String pc : pcs)
        {
            String[] nameRest = pc.split("=", 2);
            String[] servicesObjective = nameRest[1].split("@");
            Set<String> services = new HashSet<String>();
            for (String service : servicesObjective[0].split(","))
            {
                if (!service.isEmpty())
                {
                    services.add(service);
                }
            }
            pcServices.put(nameRest[0], services);
            perfObjs.put(nameRest[0], (servicesObjective.length == 1)
                ? new PerfObj(PerfObj.PoType.MEASURE_ONLY, 0)
                : new PerfObj(PerfObj.PoType.RESPONSE_TIME, Double.parseDouble(servicesObjective[1])));
        }
        return new PolicyInfo(pcServices, perfObjs);
    }
}
