package appserver;

import com.lanlaria.safe.core.ejblocal.SystemConfigLocal;
import com.lanlaria.safe.utils.SafeKeyManager;
import com.lanlaria.utils.Base64Coder;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * STAND-IN, not part of Safe: the installer's part, run on a new database. It records this
 * machine's values in the settings store and creates Safe's keys, protected by the first Safe
 * password of appserver.properties, with Safe's own SafeKeyManager.
 */
public class Installer
{
	public static void install(Properties cfg, File data, SystemConfigLocal sc, DataSource ds) throws Exception
	{
		String files = new File(cfg.getProperty("safe.files")).getAbsolutePath();
		sc.setParameter("JavaHome", System.getProperty("java.home"));
		sc.setParameter("SafeLibs", new File(cfg.getProperty("safe.libs")).getAbsolutePath());
		sc.setParameter("SafeThemesDir", files);
		sc.setParameter("SafeErrorFile", files + "/lang/SafeErrors.xml");
		sc.setParameter("SafeTranslationFile", files + "/lang/SafeTranslation.xml");
		sc.setParameter("SafeURL", "rmi://127.0.0.1:" + cfg.getProperty("rmi.port"));
		sc.setParameter("JNDIFactory", "com.sun.jndi.rmi.registry.RegistryContextFactory");
		String[] dirs = {"SafeWorkerWorkDirectory", "work", "SafeDeviceDirectory", "device", "SafeSupportDirectory", "support", "SafeExtDir", "ext"};
		for (int i = 0; i < dirs.length; i += 2)
		{
			File dir = new File(data, dirs[i + 1]);
			dir.mkdirs();
			sc.setParameter(dirs[i], dir.getPath());
		}
		new File(data, "work/" + sc.getSystemProperty("FunctionPrefix").replace('.', '/')).mkdirs();
		File logs = new File(data, "logs");
		logs.mkdirs();
		String[][] writers = {{"WritersSafe", "Safe", "SAFELOG", "SAFEDEBUG"}, {"WritersNode", "Node", "NODELOG", "NODEDEBUG"},
				{"WritersIsolated", "Isolated", "ISOLATEDLOG", "ISOLATEDDEBUG", "USERLOG", "USERDEBUG"}};
		for (int i = 0; i < writers.length; i++)
		{
			StringBuffer list = new StringBuffer(sc.getSystemProperty(writers[i][0]));
			for (int j = 2; j < writers[i].length; j++)
				list.append(list.length() > 0 ? "\\n" : "").append("com.lanlaria.safe.utils.writers.FileWriter(\"").append(new File(logs, writers[i][1]).getPath())
					.append("\",\"true\",LogType.").append(writers[i][j]).append(")");
			sc.setParameter(writers[i][0], list.toString());
		}
		sc.saveSystemProperties();

		String pwd = cfg.getProperty("safe.password");
		String alg = sc.getSystemProperty("PBEAlgorithm");
		String provider = sc.getSystemProperty("PBEProvider");
		SafeKeyManager skm = new SafeKeyManager(Integer.parseInt(sc.getSystemProperty("SecurityKeySize")), alg, provider);
		String[] publicKey = new String[1];
		String[] privateKey = new String[1];
		skm.createKeyPair(pwd, publicKey, privateKey);
		byte[] sysKey = new byte[24];
		new SecureRandom().nextBytes(sysKey);
		String systemKey = skm.setSysKey(Base64Coder.encode(sysKey), publicKey[0], skm.decrypt(privateKey[0], pwd));
		try (Connection con = ds.getConnection())
		{
			PreparedStatement ps = con.prepareStatement("insert into T_SAFE_KEYS (ID, PUBLIC_KEY, PRIVATE_KEY, SYSTEM_KEY, ALGORITHM, PROVIDER) values (1, ?, ?, ?, ?, ?)");
			String[] values = {publicKey[0], privateKey[0], systemKey, alg, provider};
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		}
	}
}
