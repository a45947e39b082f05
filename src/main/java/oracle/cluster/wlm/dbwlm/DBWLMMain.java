/*
 * Starts the database side of the workload manager: reads the settings file (args[0], default
 * conf/dbwlm.properties), builds the topology and policy from it, starts DBRuntime and the null
 * MPA module in a mediator, prints every cycle's metrics and runtime data and every EM alert
 * event, and checks the components once a second. The components are stopped at shutdown.
 */
package oracle.cluster.wlm.dbwlm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.dbruntime.DBConnectionProviderImpl;
import oracle.cluster.wlm.dbruntime.DBRuntime;
import oracle.cluster.wlm.dbruntime.EMAlertEvent;
import oracle.cluster.wlm.dbruntime.PCMetrics;
import oracle.cluster.wlm.dbruntime.WLMInternalMetrics;
import oracle.cluster.wlm.dbwlm.persistence.WalletPasswdFetcher;
import oracle.cluster.wlm.mpa.MPAModuleNullImpl;
import oracle.wlm.event.WLMEventListener;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.PerfObj;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

/**
 * Only static members: main wires the components together, and readTopology and readPolicy turn
 * the flat settings into the rule facts the mediator is built with.
 */
public class DBWLMMain
{
    public static void main(String[] args) throws IOException, InterruptedException
    {
        Properties conf = new Properties();
        // The settings file is args[0] when one is given; a missing or unreadable file ends main
        // with the IOException before any component exists.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "conf/dbwlm.properties"))
        {
            conf.load(in);
        }

        WLMLogger logger = new WLMLogger(Logger.getLogger("oracle.cluster.wlm"));
        WLMInstanceContext ctxt = new WLMInstanceContext(logger, false);
        // Policy and topology are read before the mediator exists, so an objective that is not a
        // number throws NumberFormatException from readPolicy at this point.
        final WLMMediator mediator = new WLMMediator(readPolicy(conf), readTopology(conf));
        // The wallet key must be set, since new File(null) inside WalletPasswdFetcher throws
        // NullPointerException; the wallet file itself is opened only when a password is asked
        // for.
        final DBRuntime dbRuntime = new DBRuntime(mediator, ctxt,
            new DBConnectionProviderImpl(new WalletPasswdFetcher(conf.getProperty("wallet")), logger));
        mediator.addComponent(dbRuntime);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
        // mpa.enabled disables the module.
        mediator.addComponent(new MPAModuleNullImpl(mediator, ctxt,
            Boolean.parseBoolean(conf.getProperty("mpa.enabled"))));

        mediator.start();
        // The hook also runs when the loop below calls System.exit(1), so the components are
        // stopped on that path too.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                mediator.stop();
            }
        });

        dbRuntime.addMetricsObserver(new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                // The cast relies on DBRuntime passing its metrics as the notify argument;
                // anything else throws ClassCastException inside the observer.
                WLMInternalMetrics metrics = (WLMInternalMetrics) arg;
                System.out.println(metrics);
                for (PCMetrics pcMetrics : metrics.getPCMetrics())
                {
                    System.out.println("PC " + pcMetrics.getPCName() + " PSM: " + pcMetrics.getPSM());
                }
                System.out.println(dbRuntime.getDbRuntimeData());
            }
        });
        dbRuntime.getEMAlertEventRegistrator().register(new WLMEventListener<EMAlertEvent>()
        {
            @Override
            public void handleEvent(EMAlertEvent event)
            {
                System.out.println(event);
            }
        });

        try
        {
            // The loop has no normal exit: main ends only when assertStillOK throws, or when the
            // sleep is interrupted and InterruptedException leaves main.
            while (true)
            {
                Thread.sleep(1000);
                mediator.assertStillOK();
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Splits a comma list, trims each item and drops blanks; a missing key gives an empty list,
     * and " a, ,b" gives [a, b].
     */
    private static List<String> list(Properties conf, String key)
    {
        List<String> values = new ArrayList<String>();
        for (String value : conf.getProperty(key, "").split(","))
        {
            if (!value.trim().isEmpty())
            {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Each database named in databases adds one DbInstConf per name in db.<db>.instances; pool and
     * default service are read per database, connect string and services per instance, and absent
     * keys pass through as null.
     */
    public static TopologySnapshot readTopology(Properties conf)
    {
        List<DbInstConf> instances = new ArrayList<DbInstConf>();
        for (String db : list(conf, "databases"))
        {
            for (String inst : list(conf, "db." + db + ".instances"))
            {
                instances.add(new DbInstConf(conf.getProperty("db." + db + ".serverpool"), db, inst,
                    conf.getProperty("inst." + inst + ".connect"),
                    conf.getProperty("db." + db + ".default_service"),
                    new HashSet<String>(list(conf, "inst." + inst + ".services"))));
            }
        }
        // If two databases list the same instance name, only the later entry is kept, because
        // TopologySnapshot keys its map by instance name.
        return new TopologySnapshot(conf.getProperty("system.name"), instances);
    }

    public static PolicyInfo readPolicy(Properties conf)
    {
        Map<String, Set<String>> pcServices = new LinkedHashMap<String, Set<String>>();
        Map<String, PerfObj> perfObjs = new LinkedHashMap<String, PerfObj>();
        // The LinkedHashMap keeps the order of policy.pcs, and that order becomes the PC rank
        // order; a name listed twice is stored once, in its first position.
        for (String pc : list(conf, "policy.pcs"))
        {
            pcServices.put(pc, new HashSet<String>(list(conf, "pc." + pc + ".services")));
            String objective = conf.getProperty("pc." + pc + ".objective");
            // A PC without an objective is measure-only with value 0; otherwise the objective is a
            // response time, so "2000" becomes 2000.0.
            perfObjs.put(pc, objective == null ? new PerfObj(PerfObj.PoType.MEASURE_ONLY, 0)
                : new PerfObj(PerfObj.PoType.RESPONSE_TIME, Double.parseDouble(objective)));
        }
        return new PolicyInfo(pcServices, perfObjs);
    }
}
