/*
 * The settings of the database runtime, read at each call from the properties file named by the
 * system property dbruntime.config (default conf/dbruntime.properties). A missing file gives
 * ConfigFileNotFoundException; a missing or bad value gives NumberFormatException.
 */
package oracle.cluster.wlm.dbruntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.cluster.wlm.dbwlm.ConfigFileNotFoundException;

public class DBRuntimeProperties {

	private static final DBRuntimeProperties s_Instance = new DBRuntimeProperties();

	private DBRuntimeProperties() {
	}

	public static DBRuntimeProperties getInstance() {
		return s_Instance;
	}

	public int getIntProperty(String name) throws ConfigFileNotFoundException, IOException {
		File file = new File(System.getProperty("dbruntime.config", "conf/dbruntime.properties"));
		if (!file.isFile())
			throw new ConfigFileNotFoundException(file.getPath());
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		String value = props.getProperty(name);
		return Integer.parseInt((value == null) ? null : value.trim());
	}
}
