package com.jalvivik.jnbcore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import com.jalvivik.jnbcore.clientTransports.Frames;
import com.jalvivik.jnbcore.server.ServerException;

/**
 * The Java-side server: listens on javaSide.port (on the loopback address) and runs each request
 * frame of the .NET side through JNBDispatcher, one thread per connection, until stop() is called.
 */
public class JNBMain implements PropertiesConstants {
	private static ServerSocket serverSocket = null;
	private static final ArrayList connections = new ArrayList();

	private JNBMain() {
	}

	/**
	 * Runs the server with the settings of a properties file: JNBMain /props &lt;file&gt;.
	 */
	public static void main(String[] args) {
		if (args.length != 2 || !args[0].equalsIgnoreCase("/props")) {
			System.err.println("Usage: JNBMain /props <file>");
			return;
		}
		try {
			runJNBMain(new JavaSideProperties(args[1]));
		} catch (IOException e) {
			System.err.println("Cannot read the properties file " + args[1] + ": " + e.getMessage());
		}
	}

	/**
	 * Serves with these settings until stop() is called. When the server cannot start, the reason
	 * is printed on stderr and the method returns.
	 */
	public static void runJNBMain(JavaSideProperties props) {
		JavaSideProperties.current = props;
		try {
			serve();
		} catch (ServerException e) {
			System.err.println(e.getMessage());
		}
	}

	private static void serve() throws ServerException {
		String type = JavaSideProperties.getFromPropertiesOrSystem(JSIDE_SERVERTYPE, "tcp");
		if (!type.equalsIgnoreCase("tcp"))
			throw new ServerException("The Java-side server type " + type + " is not supported; use tcp.");
		String portSetting = JavaSideProperties.getFromPropertiesOrSystem(JSIDE_PORT, null);
		ServerSocket ss;
		try {
			ss = new ServerSocket(Integer.parseInt(portSetting), 50, InetAddress.getLoopbackAddress());
		} catch (NumberFormatException e) {
			throw new ServerException("The setting " + JSIDE_PORT + " must be a port number, not " + portSetting + ".");
		} catch (IOException e) {
			throw new ServerException("The Java-side server cannot listen on port " + portSetting + ": " + e.getMessage());
		}
		synchronized (connections) {
			if (serverSocket != null) {
				close(ss);
				throw new ServerException("The Java-side server is already running.");
			}
			serverSocket = ss;
		}
		while (true) {
			Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				// stop() closed the server socket
				return;
			}
			synchronized (connections) {
				if (serverSocket != ss) {
					close(s);
					return;
				}
				Connection c = new Connection(s);
				connections.add(c);
				c.start();
			}
		}
	}

	/**
	 * Stops the server: closes its socket and its connections.
	 * 
	 * @exception ServerException if the server is not running
	 */
	public static void stop() throws ServerException {
		synchronized (connections) {
			if (serverSocket == null)
				throw new ServerException("The Java-side server is not running.");
			close(serverSocket);
			serverSocket = null;
			for (int i = 0; i < connections.size(); i++)
				((Connection) connections.get(i)).interrupt();
			connections.clear();
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Serves one connection: reads request frames until the .NET side closes it and answers each
	 * in a frame of the same name and compression.
	 */
	private static class Connection extends Thread {
		private final Socket socket;

		Connection(Socket socket) {
			super("JNBMain connection " + socket.getRemoteSocketAddress());
			this.socket = socket;
			setDaemon(true);
		}

		/**
		 * Also closes the socket, which ends a blocked read.
		 */
		public void interrupt() {
			close(socket);
			super.interrupt();
		}

		public void run() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				Frames.Frame frame;
				while ((frame = Frames.read(in)) != null)
					Frames.write(out, frame.name, JNBDispatcher.dispatch(frame.payload), frame.compressed);
			} catch (IOException e) {
				// the connection was closed
			} finally {
				close(socket);
				synchronized (connections) {
					connections.remove(this);
				}
			}
		}
	}
}
