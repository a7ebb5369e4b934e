/*
 * Sends one object to a listener on the loopback host, on a port read from the runner's
 * properties, using Java serialization. communicate connects, writes the object and closes the
 * stream. It tries again after an exception until a connection succeeds or the retry budget is
 * spent.
 */
package com.zallador.utf.profiler.session;

import com.zallador.utf.runner.UTFSuiteCompositeRunner;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {

	private Socket socket = null;
	private ObjectOutputStream outputStream = null;
	
	
	private boolean isConnected = false;
	private final Object lock = new Object();
	/**
	 * This is static, so its attempts are counted across all instances and calls, not per call.
	 */
	private static int socketConnectionRetry = 5;
	
	public static SocketClient client(){
		return new SocketClient();
	}
	
	public void communicate(Object result) {
        synchronized (lock) {
            // Each failed attempt uses one try; with nothing listening, five connect errors are
            // printed and the object is not sent.
            while(!this.isConnected && socketConnectionRetry-- >0) {
		        try {
		        	// The port property defaults to 4445; a non-numeric value throws
		        	// NumberFormatException, which is caught and costs one try.
		        	int PORT = Integer.parseInt(UTFSuiteCompositeRunner.getProperty("webMethods.test.result.agent.port"
		        																	,"4445"));
		            
		            socket = new Socket(InetAddress.getLoopbackAddress().getHostName(), PORT);
		            
		            // Set before the stream is created and written, so a failure in those steps
		            // still ends the loop without another attempt.
		            isConnected = true;
		            
		            outputStream = new ObjectOutputStream(socket.getOutputStream());
		            
		            outputStream.writeObject(result);
		            
		        } catch (NumberFormatException numfe) {
		        	numfe.printStackTrace();
		        } catch (SocketException se) {
		        	se.printStackTrace();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        } finally {
		            // Closing the object stream also closes the socket's output stream and with it
		            // the socket.
		            if (outputStream != null) {
		                try {
		                	outputStream.close();
		                } catch (IOException e) { 
		                	e.printStackTrace();
		                }
		            }
		        }
            }
        }
	}
}
