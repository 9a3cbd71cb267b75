/*
 * Sends each request body as an HTTP POST on its own thread and reports the reply text, or an
 * error message, to a ResponseListener under the caller's request id. Every running thread is kept
 * in pendingRequests under that id so interrupt can stop it. The thread checks its interrupt flag
 * after sending and while reading, and a completed, failed or interrupted request removes its own
 * entry. The target URL is either built once from protocol, host, port and servletPath or given
 * whole.
 */
package com.tibco.repo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Hashtable;

public class HttpRequestManager implements RequestManager {

	private final String lineTerminator = "\r\n"; 
	private ResponseListener listener = null;
	private String url = null;
	private String protocol = null;
	private String httpPrefix = "http://";
	/**
	 * Maps a request id to its sending thread; Hashtable is synchronized, which matters because
	 * send threads remove their own entries.
	 */
	private Hashtable pendingRequests = null;
	
	// Vars for measuring execution overhead	
	private long startTime=0;
	private long idleTime=0;
	private long totalThreadTime=0;
	private long totalNetworkTime=0;
	private int totalRequests=0;
	private long maxThreadTime=0;
	private long maxNetworkTime=0;
	
	/**
	 * Prints totals and averages of the timing fields; with zero requests the double divisions
	 * print NaN.
	 */
	public void getAverage() {
		System.out.println("****************************************");
		System.out.println("Total thread time = "+totalThreadTime);
		System.out.println("Total network time = "+totalNetworkTime);
		System.out.println("Total requests = "+totalRequests);
		System.out.println("Average thread creation/run Overhead = " + (double)totalThreadTime/(double)totalRequests);
		System.out.println("Average network Overhead = " + (double)totalNetworkTime/(double)totalRequests);
		System.out.println("****************************************");
	}
	
	public HttpRequestManager() {}
	
	
	/**
	 * @param protocol - "http" or "https"
	 * @param host - host name for the request URL
	 * @param port - port for the request URL
	 * @param servletPath - path appended to the request URL; null keeps /administrator/repo
	 * @param postFile - not used
	 * @param listener - callback to call with results
	 */
	public HttpRequestManager(String protocol, String host, String port, String servletPath, String postFile, ResponseListener listener) {
		try {
			this.listener = listener;
			this.protocol = protocol;
			if (servletPath != null)
				this.servletPath = servletPath;
			configure(host, port);
			pendingRequests = new Hashtable();
		} catch (Exception e) {
		
		}
		
	}

	/**
	 * Uses host as the complete URL; context is not used.
	 */
	public HttpRequestManager(String protocol, String host, String context, ResponseListener listener) {
		this.listener = listener;
		this.protocol = protocol;
		this.url = host;
		pendingRequests = new Hashtable();
	}
	
	/**
	 * Builds the request URL from the protocol, host, port and servlet path.
	 */
	public void configure(String host, String port) {
		url = protocol+"://"+host+":"+port+servletPath;
	}
	
	/**
	 * requestId must be unique; the sending thread is kept under it until
	 * the request completes, fails or is interrupted.
	 */
	@Override
	public void sendRequest(String elementString, int requestId) {
		sendThread thread = new sendThread(elementString, requestId);
		// The thread is registered before it starts, so the removal it does on completion cannot
		// run before the entry exists.
		pendingRequests.put(new Integer(requestId), thread);
		thread.start();
	}

	class sendThread extends Thread {
		private String body = null;
		private int requestId=-1;
		
		public sendThread(String b, int rId) {
			body = b;
			requestId = rId;
		}
		
		@Override
		public void run() {
			HttpURLConnection urlConnection = null;
			StringBuffer sb = new StringBuffer("");
			try {
				urlConnection = getConnection(requestId);
				writePostBody(urlConnection);
				
				// Interruption is checked between steps, not during a blocking call, and is
				// reported to the listener as an error.
				if (isInterrupted()) {
					deliverError("Request interrupted", requestId);
					return;
				}

				// read reply
				BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String aline = null;
				while ((aline = bReader.readLine()) != null) {
					if (isInterrupted()) {
						deliverError("Request interrupted", requestId);
						return;
					}
					sb.append(aline);
				} 
				bReader.close();
				
				if (isInterrupted()) {
					deliverError("Request interrupted", requestId);
					return;
				}
				deliverResult(sb.toString(), requestId);
			} catch (Exception e) {
				// Any failure, including the IOException getInputStream throws for an HTTP error
				// status, reaches the listener as the exception's text.
				deliverError(e.toString(), requestId);
			}
		}

		private void writePostBody(HttpURLConnection connection) throws ProtocolException, IOException {
			
			// Content-length is the UTF-8 byte count, not the character count; setDoOutput must
			// come before getOutputStream.
			byte[] db = body.getBytes("UTF-8");
			// Announce that we plan to send
			connection.setDoOutput(true); 
			connection.setDoInput(true);
			try {
				// Indicate use of POST
				connection.setRequestMethod("POST"); 
				connection.setRequestProperty("Content-length", String.valueOf(db.length));
			} catch (ProtocolException pe) {
				throw pe;
			}
			// Set up stream for posting        
			try {
				OutputStream out = connection.getOutputStream(); 
				out.write(db);
				out.flush();
			} catch (IOException ioe) {
				throw ioe;
			}
		}
	}

	@Override
	public void interrupt(int contextId) {
		// Interrupting only sets the flag; the thread reports "Request interrupted" at its next
		// check.
		Thread thread = (Thread)pendingRequests.get(new Integer(contextId));
		if (null != thread) {
			thread.interrupt();
			pendingRequests.remove(new Integer(contextId));
		}
	}

	/**
	 * Opens a fresh connection for each request; being protected, it can be overridden by a
	 * subclass, and requestId is not used here.
	 */
	protected HttpURLConnection getConnection(int requestId) throws Exception {
		URL u = new URL(url);
		return (HttpURLConnection)u.openConnection();
	}

	/**
	 * Listener callbacks run on the send thread, not on the caller's.
	 */
	private void deliverResult(String str, int requestId) {
		listener.result(str, requestId);
		
		pendingRequests.remove(new Integer(requestId));
	}
	
	private void deliverError(String error, int requestId) {
		listener.error(error, requestId);

		pendingRequests.remove(new Integer(requestId));
	}

	protected String servletPath = "/administrator/repo";

	
}
