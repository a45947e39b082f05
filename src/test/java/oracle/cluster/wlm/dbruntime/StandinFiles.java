/*
 * Test rule: a temporary folder for a test's stand-in databases and wallets. The stand-in driver
 * reads the databases last written into it; after the test it reads those it read before.
 */
package oracle.cluster.wlm.dbruntime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.rules.TemporaryFolder;

import standin.StandinDatabase;

class StandinFiles extends TemporaryFolder
{
    private String m_SavedDatabases;

    @Override
    protected void before() throws Throwable
    {
        super.before();
        m_SavedDatabases = System.getProperty("standin.databases");
        StandinDatabase.reset();
    }

    @Override
    protected void after()
    {
        if (m_SavedDatabases == null)
        {
            System.clearProperty("standin.databases");
        }
        else
        {
            System.setProperty("standin.databases", m_SavedDatabases);
        }
        StandinDatabase.reset();
        super.after();
    }

    /** the path of the file of that name in the folder, written with the lines */
    String file(String name, String... lines) throws IOException
    {
        File file = new File(getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return file.getPath();
    }

    /** the stand-in databases are those of the lines from now on */
    void databases(String... lines) throws IOException
    {
        System.setProperty("standin.databases", file("databases.properties", lines));
        StandinDatabase.reset();
    }

    /** a 19c database with capabilities and the password pw; its other lines follow */
    static String db(String name, String knob, String... lines)
    {
        StringBuilder text = new StringBuilder(name + ".password=pw\n" + name +
            ".version=19.3.0.0.0\n" + name + ".compatibility=19.0.0\n" + name +
            ".capabilities=METRIC_VIEW_VERSION=3;INSTANCE_CAGING_KNOB=" + knob + "\n" + name +
            ".appqos_checksum=2279419690\n");
        for (String line : lines)
        {
            text.append(name + "." + line + "\n");
        }
        return text.toString();
    }
}
