/*
 * Declares configuration property keys as string constants, with defaults for some of them, in
 * three groups: keys read on the Java side, unprefixed keys shared by both sides, and the .NET
 * side keys needed at Java side startup. Interface fields are implicitly public, static and final,
 * so any implementing class inherits these names. Defaults are held as strings to match property
 * values, and a few also have typed twins.
 */
package com.jalvivik.jnbcore;

/**
 * This interface serves to establish values for important
 * key strings and other constants that are shared among
 * different classes involved in the configuration
 * and startup process for both the .NET side and the
 * Java side.
 * 
 * 
 *
 */
public interface PropertiesConstants {
	
	// Begin Java side property keys.
	
	public final String JSIDE_SERVERTYPE = "javaSide.serverType";
	/**
	 * Java side keys all carry the javaSide. prefix, while the shared group further down holds
	 * similar settings without any prefix.
	 */
	public final String JSIDE_WORKERS = "javaSide.workers";
	public final String JSIDE_TIMEOUT = "javaSide.timeout";
	public final String JSIDE_PORT = "javaSide.port";
	public final String JSIDE_BACKLOG = "javaSide.backlog";
	public final String JSIDE_ALLOCATEADDITIONAL = "javaSide.allocateAdditional";
	public final String JSIDE_NODELAY = "javaSide.nodelay";
	public final String JSIDE_SINGLETON = "javaSide.singleton";
	public final String JSIDE_SINGLETONFACTORYMETHOD = "javaSide.singletonFactoryMethod";
	public final String JSIDE_HOSTIP = "javaSide.hostIP";
    public final String JSIDE_USESSL = "javaSide.useSSL";
    /**
     * A _DEFAULT constant gives the value used when the key directly above it is absent, and is
     * paired with that key by name.
     */
    public final String JSIDE_USESSL_DEFAULT = "false";
    public final String JSIDE_WARN_NOSSL = "javaSide.warnNoSSL";
    public final String JSIDE_WARN_NOSSL_DEFAULT = "true";
    public final String JSIDE_NOCOMPRESS = "javaSide.noCompress";
    public final String JSIDE_RELEASEDLAY = "javaSide.releaseDelay";
    public final String JSIDE_RELEASEDLAY_DEFAULT = "2000";
    public final String JSIDE_CLEANUPDELAY = "javaSide.cleanupDelay";
    public final String JSIDE_CLEANUPDELAY_DEFAULT = "0";
    /**
     * This int default duplicates the string "0" above it, so both must be changed together or the
     * two defaults disagree.
     */
    public final int JSIDE_CLEANUPDELAY_DEFAULT_INT = 0;
	public final String JSIDE_APPSERV_URL = "javaSide.appServerUrl";
	public final String JSIDE_APPSERV_CNTXTFACTORY = "javaSide.appServerContextFactory";
	public final String JSIDE_APPSERV_SECPRINCIPAL = "javaSide.appServerSecurityPrincipal";
	public final String JSIDE_APPSERV_SECCREDS = "javaSide.appServerSecurityCredentials";
	public final String JSIDE_APPSERV_PROPERTY = "javaSide.appServerJNDIProperty";
	public final String JSIDE_PROXYBRIDGEMETHODS = "javaSide.proxyBridgeMethods";
	public final String JSIDE_PROXYBRIDGEMETHODS_DEFAULT = "true";
	public final String JSIDE_LOGGING = "javaSide.logging";
	public final String JSIDE_LOGGING_DEFAULT = "false";
	public final String JSIDE_LOGFILEPATH = "javaSide.logfilePath";
	public final String JSIDE_LOGFILEPATH_DEFAULT = "/jalvivik_javaside.log";
	public final String JSIDE_THROWSECURITYEXCEPTION = "javaSide.throwSecurityException";
	public final String JSIDE_THROWSECURITYEXCEPTION_DEFAULT = "true";
    public final String JSIDE_KEYSTORE = "javaSide.keyStore";
    public final String JSIDE_KEYSTOREPASSWORD = "javaSide.keyStorePassword";
    public final String JSIDE_TRUSTSTORE = "javaSide.trustStore";
    public final String JSIDE_TRUSTSTOREPASSWORD = "javaSide.trustStorePassword";
	public final String JSIDE_USECLASSWHITELIST = "javaSide.useClassWhiteList";
	public final String JSIDE_USECLASSWHITELIST_DEFAULT = "true";
	/**
	 * Same rule as the cleanup delay: this boolean must stay in step with the string "true" above
	 * it.
	 */
	public final boolean JSIDE_USECLASSWHITELIST_DEFAULT_BOOL = true;
	public final String JSIDE_CLASSWHITELISTFILE = "javaSide.classWhiteListFile";
	
	
	// Begin shared property keys.
	public final String SERVERTYPE = "serverType";
	/**
	 * Shared keys have no side prefix. BACKLOG's value is jbacklog rather than the lowercase
	 * constant name, so code must use the constant, not a guessed literal.
	 */
	public final String WORKERS = "workers";
	public final String TIMEOUT = "timeout";
	public final String PORT = "port";
	public final String BACKLOG = "jbacklog";
	public final String ALLOCATEADDITIONAL = "allocateAdditional";
	public final String NODELAY = "nodelay";
    public final String SSL = "ssl";
	
	// Begin .NET side property keys.  Only those necessary for Java side startup.
	public final String NSIDE_SERVERTYPE = "dotNetSide.serverType";
	/**
	 * .NET side keys carry the dotNetSide. prefix, and only those listed here are known to the
	 * Java side.
	 */
	public final String NSIDE_HOST = "dotNetSide.host";
	public final String NSIDE_PORT = "dotNetSide.port";
	public final String NSIDE_ASSEMBLYLIST = "dotNetSide.assemblyList";
	public final String NSIDE_JAVAENTRY = "dotNetSide.javaEntry";
	public final String NSIDE_APPCONFIG = "dotNetSide.appConfig";
    public final String NSIDE_USESSL = "dotNetSide.useSSL";
    public final String NSIDE_USESSL_DEFAULT = "false";
    public final String NSIDE_APPBASE = "dotNetSide.appBase";
	public final String NSIDE_APARTMENTTHREADINGMODEL = "dotNetSide.apartmentThreadingModel";
	public final String NSIDE_USINGMONO = "dotNetSide.usingMono";
	public final String NSIDE_USINGMONO_DEFAULT = "false";
	public final String NSIDE_RUNOVERRIDELOOP = "dotNetSide.runOverrideLoop";
	public final String NSIDE_RUNOVERRIDELOOP_DEFAULT = "true";
	public final String NSIDE_CORECLRPATH = "dotNetSide.coreClrPath";
	public final String NSIDE_IPWHITELIST = "dotNetSide.ipWhitelist";
	/**
	 * The default is a single string with entries separated by semicolons; the entries themselves
	 * contain colons, so any reader must split on ';' only.
	 */
	public final String NSIDE_IPWHITELIST_DEFAULT = "127.0.0.1;0:0:0:0:0:0:0:1;::1";	

}
