/*
 * Stores and reads passwords in a file-backed password manager kept under the user's home
 * directory, each under a key pattern filled in with host, port and user name. initPasswordManager
 * must run first; it builds the manager from properties naming its data store file, master
 * password file and encryptors. encrypt and decrypt then take that manager. main runs a
 * store-and-read round trip for two users and prints how long each step takes.
 */
package com.zallador.utf.profiler.session;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerFactory;

import java.io.File;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

public class UTFPassman
{
    public static final String FILE_UTF_PASSMAN = ".utfpassman";
    /**
     * The three key patterns take host, port and user name in that order through MessageFormat;
     * they are public and not final, so they can be reassigned.
     */
    public static String USERKEY = "IntegrationServer.password.user.{0}.{1}.{2}";
    public static String SECURE_PROXY_USERKEY = "IntegrationServer.watt.net.secureProxyUser.{0}.{1}.{2}";
    public static String PROXY_USERKEY = "IntegrationServer.watt.net.ProxyUser.{0}.{1}.{2}";
    /**
     * Base name of the store; in main it yields UTF.ds and UTF.mpw.
     */
    private final static String filename = "UTF";

    private final boolean debug = false;
    
    /*
     * Method to get the PasswordManager.
     */
    public PasswordManager getPasswordManager() {
		// Null until initPasswordManager has run.
		return passwordManager;
	}

	/**
	 * The field initializer runs at construction, so user.home is read once per instance.
	 */
	private String passmandir = getScUtfPassmanDir();
    private PasswordManager passwordManager;

    /*
     * Method to store the ENCRYPTED passwords in PassMAN.
     */
    public void encrypt(PasswordManager thePWM, String key, String host, String port, String username, String password) {
    	// For example, USERKEY with host "localhost", port "5555" and user "admin" gives
    	// "IntegrationServer.password.user.localhost.5555.admin"; decrypt must get the same
    	// pattern and arguments to find the entry.
    	key = MessageFormat.format(key, host,port,username);
    	thePWM.storePassword(key, new WmSecureString(password));
    }
    
    /*
     * Method to retrieve the DECRYPTED passwords in PassMAN.
     */
	public String decrypt(PasswordManager thePWM, String key, String host, String port, String username) {
		key = MessageFormat.format(key, host,port,username);
    	WmSecureString retrievePassword = thePWM.retrievePassword(key);
    	// The secure string's characters are copied into an ordinary String.
    	return String.valueOf(retrievePassword.getChars());
    }


    
	public String getPassmandir() {
		return passmandir;
	}
	
	public String getFilename() {
		return filename;
	}
	
	/*
	 * Returns the absolute path of the ".utfpassman" directory in the user's home.
	 */
	private String getScUtfPassmanDir()
    {
    	String scConfigRoot = System.getProperty("user.home");
        // A home of /home/u gives /home/u/.utfpassman.
        return Paths.get(scConfigRoot, FILE_UTF_PASSMAN).toAbsolutePath().toString();
    }
	
	/*
	 * Method to initialize the PasswordManager.
	 * 'dir' is the directory holding the store files.
	 * 'name' names the store and its ".ds" and ".mpw" files.
	 */
	public PasswordManager initPasswordManager(String dir, String name) throws Exception
    {
    	// Only the first call builds a manager; later calls return that one whatever dir and name
    	// they pass.
    	if (passwordManager != null)
    		return passwordManager;
    	
    	// Dir "/home/u/.utfpassman" with name "UTF" gives "/home/u/.utfpassman/UTF.ds".
    	String ds  = dir + File.separator + name + ".ds";
        String mpw = dir + File.separator + name + ".mpw";

        Properties properties = new Properties();
        properties.setProperty("com.webmethods.sc.security.passman.config.name", name);

        properties.setProperty("com.webmethods.sc.security.passman.ds.className", "com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore");
        properties.setProperty("com.webmethods.sc.security.passman.ds.field.fileName", ds);

        properties.setProperty("com.webmethods.sc.security.passman.mpw.className", "com.webmethods.sc.security.passman.impl.masterpw.DefaultMasterPassword");
        properties.setProperty("com.webmethods.sc.security.passman.mpw.field.fileName", mpw);
        properties.setProperty("com.webmethods.sc.security.passman.mpw.field.repeatLimit", "3");

        properties.setProperty("com.webmethods.sc.security.passman.enc.defaultCode", "EntrustPbePlus");
        properties.setProperty("com.webmethods.sc.security.passman.enc.sanityCode", "EntrustPbePlus");

        properties.setProperty("com.webmethods.sc.security.passman.enc.1.className", "com.webmethods.sc.security.passman.impl.encryption.DefaultEncryptor");
        properties.setProperty("com.webmethods.sc.security.passman.enc.2.className", "com.webmethods.sc.security.passman.impl.encryption.EncryptorImpl");
        properties.setProperty("com.webmethods.sc.security.passman.enc.3.className", "com.webmethods.sc.security.passman.impl.encryption.entrust.EntrustEncryptor");

        
        // The factory receives the store name together with the full property set built above.
        passwordManager = PasswordManagerFactory.createPasswordManager(name, properties);
        return passwordManager;
    }
    
    /**
     * Returns the seconds elapsed since startTime, a System.nanoTime value, with up to four
     * decimals: 1,234,567,890 ns gives 1.2346. Locale.US fixes the dot as the decimal separator.
     */
    private String formattedDuration(long startTime){
    	final String pattern = "#.####";
    	
    	double duration = System.nanoTime() - startTime;
    	
    	NumberFormat nf = NumberFormat.getNumberInstance(Locale.US); // get instance
    	// The cast relies on getNumberInstance returning a DecimalFormat for this locale.
    	DecimalFormat formatter = (DecimalFormat) nf;
    	formatter.applyPattern(pattern);
    	
    	return  formatter.format(duration/1000000000);
    }
   
    public static void main(String[] args) throws Exception
    {
    	// Expects host, port, user name and password as the first four arguments; fewer throw
    	// ArrayIndexOutOfBoundsException.
    	String host = args[0];
    	String port = args[1];
    	String username = args[2];
    	String password = args[3];
    	
    	UTFPassman utfPassman = new UTFPassman();
    	String path = utfPassman.getPassmandir();
    	String filename = utfPassman.getFilename();
    	
    	long startTime = System.nanoTime();
    	
    	PasswordManager thePWM = utfPassman.initPasswordManager(path, filename);
    	utfPassman.encrypt(thePWM, USERKEY, host, port, username, password);
    	System.out.println("The password for user '" + username
    			+ "' has been stored. Time Taken: " + utfPassman.formattedDuration(startTime));
    	
    	startTime = System.nanoTime();
    	String retrievePassword = utfPassman.decrypt(thePWM, USERKEY, host, port, username);
    	System.out.println("The password for user '" + username
    			+ " : " + retrievePassword
    			+ " Time Taken: " + utfPassman.formattedDuration(startTime));
    	
    	startTime = System.nanoTime();
    	// The second round trip stores a separate entry by appending "1" to both user name and
    	// password, so user admin becomes admin1.
    	utfPassman.encrypt(thePWM, USERKEY, host, port, username + "1" , password + "1");
    	System.out.println("The password for user '" + username + "1"
    			+ "' has been stored. Time Taken: " + utfPassman.formattedDuration(startTime));
    	
    	startTime = System.nanoTime();
    	retrievePassword = utfPassman.decrypt(thePWM, USERKEY, host ,port, username +  "1");
    	System.out.println("The password for user '" + username + "1"
    			+ " : " + retrievePassword
    			+ " Time Taken: " + utfPassman.formattedDuration(startTime));
    }

}
