/*
 * Command-line load test for ConvPassword. It prints the registered cipher and secret-key
 * algorithms and reads the key size, algorithm, provider and an encrypted password from a
 * properties file. It then decrypts that password through SafeKeyManager, builds three
 * ConvPassword instances from it, and starts worker threads that call all three concurrently.
 */
package com.lanlaria.utils.conv.converters;

import com.lanlaria.safe.utils.SafeKeyManager;

import java.io.FileInputStream;
import java.security.Security;
import java.util.Properties;
import java.util.Set;

public class TestConvPassword {
    public static void main(String[] args)  {

        int numWorkers = 10;
        int printCount = 10000;
        String sysPropsFile = "./SafeSystemProperties.txt";

        // With no arguments it prints usage and exits with status 0.
        if (args.length == 0) {
            System.out.println("Usage: TestConvPassword <DatabaseConnString> [SafeSystemPropertiesFile]");
            System.out.println("eg jdbc:oracle:thin:@dbhost.example:1521:DEV9A");
            System.out.println("Presumes username/password is safe/PASSWORD_PLACEHOLDER");
            System.exit(0);
        }

        // Arguments are positional: the connection string (only printed), the properties file, the
        // worker count, then the progress interval; a non-numeric count throws
        // NumberFormatException.
        String databaseConnString = args[0];
        if (args.length >= 2) {
            sysPropsFile = args[1];
        }
        if (args.length >= 3) {
            numWorkers = Integer.parseInt(args[2]);
        }
        if (args.length >= 4) {
            printCount = Integer.parseInt(args[3]);
        }
        System.out.println("TestConvPassword: connection string" + databaseConnString);
        System.out.println("TestConvPassword: SafeSystemProperties " + sysPropsFile);
        System.out.println("TestConvPassword: numWorkers " + numWorkers);
        System.out.println("TestConvPassword: printCount " + printCount);



        System.out.println("\n\nCiphers\n");
        // Lists every algorithm name that the installed providers register for the Cipher and
        // SecretKeyAlgorithm services.
        Set ciphers = Security.getAlgorithms("Cipher");
        Object [] cipherNames = ciphers.toArray();
        for (int i = 0; i < cipherNames.length ; i++) {
            System.out.println(cipherNames[i]);
        }
        System.out.println("\n\nSecretKeyAlgorithms\n");
        Set secKeys = Security.getAlgorithms("SecretKeyAlgorithm");
        Object [] secKeyNames = secKeys.toArray();
        for (int i = 0; i < secKeyNames.length ; i++) {
            System.out.println(secKeyNames[i]);
        }
        Properties props = new Properties();
        // A missing or unreadable properties file prints the stack trace and exits with status 0.
        try (FileInputStream fis = new FileInputStream(sysPropsFile)) {
            props.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }

        int keySize = 0;
        String algorithmName = null;
        String provider = null;
        String pwd = null;
        try {
            // SecurityKeySize must be present and numeric, or parseInt throws and the program
            // exits; absent string properties come back as null.
            keySize = Integer.parseInt( props.getProperty("SecurityKeySize"));
            algorithmName = props.getProperty("PBEAlgorithm");
            provider = props.getProperty("PBEProvider");
            SafeKeyManager m_skm = new SafeKeyManager(keySize, algorithmName, provider);
            System.out.println("SafeKeyManager("+keySize+", "+algorithmName+", "+provider+" )");
            String safePwd = props.getProperty("SafePwd");
            System.out.println("SafePwd " +safePwd);
            pwd = m_skm.decrypt(safePwd, "pass123");
            // The decrypted system key is not written out
            System.out.println("m_skm.getSysKey " + (pwd == null ? "null" : "****"));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }

        // All three instances get the same decrypted password and settings, and every worker
        // shares the same three objects, so each object is called from many threads at once.
        ConvPassword sendPassword = new ConvPassword(pwd, keySize, algorithmName, provider);
        ConvPassword recvPassword = new ConvPassword(pwd, keySize, algorithmName, provider);
        ConvPassword submitPassword = new ConvPassword(pwd, keySize, algorithmName, provider);
        TestWorker testWorkers[] = new TestWorker[numWorkers];
        for (int i = 0; i < testWorkers.length; i++) {
            testWorkers[i]= new TestWorker( i, sendPassword,
                                            recvPassword, submitPassword, printCount);
            // Workers run just above minimum priority, and main returns after starting them while
            // the threads keep running.
            testWorkers[i].setPriority(Thread.MIN_PRIORITY + 1);
            testWorkers[i].start();
        }
    }
}
