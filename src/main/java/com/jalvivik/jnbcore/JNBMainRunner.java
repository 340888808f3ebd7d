package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.server.ServerException;

/**
 * JNBMainRunner class used to launch the Java-side server through JNBMain.
 * This class implements Runnable so that the constructor will return immediately
 * and the server will be started from the "run" method.
 *
 */
class JNBMainRunner implements Runnable, MessageKeys
{
    /**
     * The Java side properties.
     */
    JavaSideProperties props = null;
    
    /**
     * The properties file.
     */
    String propsFile = null;
        
    /**
     * Whether the properties file is used instead of the properties object.
     */
    boolean usePropsFile;   
    
    /**
     * Creates a ready-to-run instance of JNBMainRunner to run the Java-side server with the
     * provided JavaSideProperties parameter.
     * 
     * @param props The Java side configuration properties
     * 
     * @see JavaSideProperties
     */
    public JNBMainRunner(JavaSideProperties props)
    {
        this.props = props;
        // Only one of props or propsFile is set. This flag records which one run() should use.
        usePropsFile = false;
    }   
    
    /**
     * Creates a ready-to-run instance of JNBMainRunner to run the Java-side server with the
     * provided properties file.
     * 
     * @param propsFile The Java side configuration properties file
     */
    public JNBMainRunner(String propsFile)
    {
        this.propsFile = propsFile;
        usePropsFile = true;
    }   
    
    public void run()
    {
        // Prints the start message before starting the server.
        System.out.println(Messages.getString(JNBSERVLET_RUN));
        
        if (usePropsFile)
            JNBMain.main(new String[] {"/props", propsFile});
        else
            JNBMain.runJNBMain(props);  
    }
    
    /**
     * Runs the Java-side server from the command line: JNBMainRunner /props &lt;file&gt;. Other
     * arguments get JNBMain's usage line.
     */
    public static void main(String[] args) {
        if (args.length != 2 || !args[0].equalsIgnoreCase("/props"))
            JNBMain.main(args);
        else
            new JNBMainRunner(args[1]).run();
    }
    
    /**
     * Stops the Java-side server.
     */
    public void stop() {
        // A ServerException while stopping is ignored, so stop() never reports a failure.
        try {
            JNBMain.stop();
        } 
        catch (ServerException e) {
            // no need to alert
        }
    }
}
