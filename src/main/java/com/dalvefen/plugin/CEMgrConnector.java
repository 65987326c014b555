package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs one session with the CE Manager: construct, call bind() to get a port, then run() accepts a
 * single connection, sends the inputs, reads replies and always ends in disconnect(). State goes
 * CREATED, BOUND, CONNECTED, UNBOUND.
 */
class CEMgrConnector implements Runnable {
	enum State {
		CREATED, BOUND, CONNECTED, UNBOUND
	}

	private static Logger m_log = LogManager.getLogger(CEMgrConnector.class);

	/**
	 * Only digits, dots and an optional leading minus, so "1e-3" does not match, while "1.2.3"
	 * matches but fails in Double.parseDouble.
	 */
	private static final String NUMBER = "-?[\\d\\.]+";
	/** Pattern for matching coordinates in a string */
	private static final Pattern COORD_PATTERN = Pattern.compile(
			"^(\\d+):(" + NUMBER + "),(" + NUMBER + "),(" + NUMBER + ")$");
	/**
	 * Defines the upper limit of how many milliseconds does the CE Manager have
	 * to connect
	 */
	static int CONNECTION_MAX_WAIT_TIME = 20 * 1000;

	private State state;

	/** Listener that will receive status and results */
	private CEEventListener listener;
	/** Server socket the CE Manager connects to. */
	private ServerSocket serviceSocket;
	/** Manager socket, will be accepted in the second phase */
	private Socket ceMgrSocket;
	private PrintStream outputStream;
	private BufferedReader inputStream;
	/** Files that we need to send to the CE Manager as input to compute engine */
	private HashMap<File, IComputeEngine.TransferrableFiles> inputFiles;
	/** Output files reported by CE Manager together with their file types */
	private HashMap<File, IComputeEngine.TransferrableFiles> outputFiles;
	/** Working directory where the CE Manager stores files and logs */
	private File workDir;
	/**
	 * Whether {@link CEMgrConnector} ignores updated coordinate data
	 */
	private boolean ignoreCoordUpdate;
	/** Debug mode flag */
	static boolean debugMode;

	/**
	 * Creates new {@link CEMgrConnector} with a specified listener. The listener
	 * will then receive events.
	 * 
	 * @param listener the listener argument
	 * @param inputFiles files to be sent as input to a compute engine
	 * @param workDir working directory for logs and intermediate files
	 * @param ignoreCoordUpdate if true, the process will not "read" coordinate data
	 */
	CEMgrConnector(CEEventListener listener, HashMap<File, IComputeEngine.TransferrableFiles> inputFiles,
			File workDir, boolean ignoreCoordUpdate) {
		// Checked only when assertions are enabled.
		assert inputFiles.size() > 0 : "How could I calculate 'nothing'?";

		// LinkedHashMap keeps output files in the order the manager reported them.
		this.outputFiles = new LinkedHashMap<File, IComputeEngine.TransferrableFiles>();
		this.listener = listener;
		this.inputFiles = inputFiles;
		this.workDir = workDir;
		this.ignoreCoordUpdate = ignoreCoordUpdate;
		this.state = State.CREATED;
	}

	/**
	 * Creates {@link ServerSocket} and binds to it. The method returns port number
	 * of the socket.
	 * 
	 * @return port number available for accepting connections
	 * @throws IOException if the socket cannot be opened
	 */
	public int bind() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the default queue
		// length.
		serviceSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()); // any free port, local only
		// accept() in run() then gives up with SocketTimeoutException after this many
		// milliseconds, which becomes ceMgrDidNotConnect().
		serviceSocket.setSoTimeout(CONNECTION_MAX_WAIT_TIME);
		state = State.BOUND;
		return serviceSocket.getLocalPort();
	}

	/**
	 * Runs the calculation, meaning that it accepts socket connection from
	 * CEManager, sends all the relevant details about the calculation and reads
	 * results from the manager.
	 */
	@Override
	public void run() {
		// First we accept the socket and create streams
		try {
			// bind() must have been called first, or serviceSocket is still null here.
			ceMgrSocket = serviceSocket.accept();
			// Autoflush makes each println reach the manager at once.
			outputStream = new PrintStream(ceMgrSocket.getOutputStream(), true);
			inputStream = new BufferedReader(new InputStreamReader(ceMgrSocket
					.getInputStream()));
			this.state = State.CONNECTED;
			listener.ceMgrConnected();
		} catch (SocketTimeoutException ste) {
			listener.ceMgrDidNotConnect();
		} catch (IOException ioe) {
			listener.communicationException(ioe);
		}

		// Second, we send the relevant stuff (if there was no exception)
		if (state == State.CONNECTED) {
			// Order is part of the protocol: one "[input]code:name" per file with the bare name
			// only, then the output directory, and "[start]" last.
			for (File f : inputFiles.keySet())
				outputStream.println("[input]" + inputFiles.get(f).code() + ":" + f.getName());
			outputStream.println("[output]" + workDir.getPath());
			outputStream.println("[start]");
			// PrintStream never throws on write failures, so checkError() is the only sign;
			// reading still goes ahead after the error is reported.
			if (outputStream.checkError())
				listener.communicationException(new IOException("Error while sending input files"));
		}

		// Third, we finally read the results
		String line = null;
		if (state == State.CONNECTED) // exception free...
			try {
				boolean doneMsgReceived = false;
				boolean error = false;
				// A null line means the manager closed the stream without "[done]", which ends in
				// failed().
				while ((line = inputStream.readLine()) != null) {
					CEMgrReply reply = new CEMgrReply(line);
					// MALFORMED replies fall through every branch and are dropped; CEMgrReply has
					// already logged them.
					if (reply.getType() == CEMgrReply.ReplyTypes.STATUS
							|| reply.getType() == CEMgrReply.ReplyTypes.UNSPECIFIED)
						listener.message(line);
					else if (reply.getType() == CEMgrReply.ReplyTypes.OUTPUT)
						addOutputFile(reply.getMessage());
					else if (reply.getType() == CEMgrReply.ReplyTypes.DONE) {
						doneMsgReceived = true;
						break;
					} else if (reply.getType() == CEMgrReply.ReplyTypes.PID)
						sendPIDsToListener(reply.getMessage());
					else if (reply.getType() == CEMgrReply.ReplyTypes.ERROR)
						error = true; // do not break, wait for control msg
					else if (reply.getType() == CEMgrReply.ReplyTypes.COORDS) {
						if (!ignoreCoordUpdate)
							listener.coordinates(parseCoordinates(reply
									.getMessage()));
					} else if (reply.getType() == CEMgrReply.ReplyTypes.UPDATE_SAMPLE) {
						listener.updateChemicalSample();
					}
				}

				// An ERROR reply anywhere before "[done]" turns the result into failed().
				if (doneMsgReceived && !error) {
					outputStream.println("[done]"); // be polite and confirm
					listener.done(outputFiles);
				} else
					// done not received, must have been interrupted
					listener.failed(outputFiles);

			} catch (SocketException se) {
				// interrupted (e.g. not error)
			} catch (IOException ioe) {
				listener.communicationException(ioe);
			}

		disconnect(); // cleanup streams and sockets
	}

	/**
	 * Sends a termination command to the CE Manager using a protocol known to the
	 * manager.
	 * 
	 * @param method termination method to request
	 */
	public void sendTerminate(IComputeEngine.TerminateMethod method) {
		if (state != State.CONNECTED) {
			listener.communicationException(new IOException(
					"Cannot terminate while not connected to the manager"));
			return;
		}
		assert outputStream != null;
		// Any other TerminateMethod sends nothing.
		if (method == IComputeEngine.TerminateMethod.STOP_AND_RETURN_FILES)
			outputStream.println("[stop_and_return_files]");
		else if (method == IComputeEngine.TerminateMethod.KILL_AND_RETURN_FILES)
			outputStream.println("[kill_and_return_files]");
		else if (method == IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES)
			outputStream.println("[kill_and_discard_files]");
	}

	/**
	 * Shuts down the connection and closes the streams and sockets.
	 */
	public void disconnect() {
		// After one call the state is UNBOUND, so a second call does nothing.
		if (state == State.CONNECTED) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
				}
				inputStream = null;
			}
			if (outputStream != null)
				outputStream.close();
			outputStream = null;
			try {
				ceMgrSocket.close();
			} catch (IOException ioe) {
			}
		}
		// In the BOUND state no connection exists yet, so only the server socket is closed.
		if (state == State.CONNECTED || state == State.BOUND)
			try {
				serviceSocket.close();
			} catch (IOException ioe) {
			}
		state = State.UNBOUND;
	}

	/**
	 * Parses message and adds output file definition in HashMap
	 * <code>outputFiles</code>.
	 * 
	 * @param message received message in the form of file_code:filename
	 * @throws IOException if the reported file does not exist
	 */
	private void addOutputFile(String message) throws IOException {
		// Make sure we have a colon separator
		int colonIndex = message.indexOf(':');
		// Rejects both a missing colon and an empty code before it.
		if (colonIndex < 1) {
			m_log.error("Malformed output file reply: '" + message + "'");
			return;
		}

		// Parse the result file code as well
		String code = message.substring(0, colonIndex);
		IComputeEngine.TransferrableFiles type = IComputeEngine.TransferrableFiles.byCode(code);
		if (type == null) {
			m_log.error("Unknown file type code: '" + code + "'");
			return;
		}

		// Construct the filename
		String fileName = message.substring(colonIndex + 1);

		// The reported name is resolved against workDir, not the current directory.
		File outputFile = new File(workDir, fileName);
		// CE Mgr returns the file in root dir when no output file gets generated
		if (fileName.length() > 0 && outputFile.exists()) {
			m_log.info("CE Mgr reports (existing) output file " + outputFile.getAbsolutePath());
			outputFiles.put(outputFile, type);
		} else {
			// CE Mgr says it has an output file but it really doesn't exist...
			m_log.warn("CE Mgr reports a NON-EXISTING output file " + outputFile.getAbsolutePath());
			// Thrown out of the read loop in run(), which then stops reading.
			throw new IOException("Output file does not exist: " + outputFile.getPath());
		}
	}

	/**
	 * Only the number before the first comma is passed on, e.g. "1234,5678" gives 1234.
	 */
	private void sendPIDsToListener(String message) {
		int comma = message.indexOf(',');
		int ceMgrPID = -1;
		if (comma > 0)
			ceMgrPID = Integer.parseInt(message.substring(0, comma));
		else
			ceMgrPID = Integer.parseInt(message);
		listener.pid(ceMgrPID);
	}

	/**
	 * Extracts coordinates (data) from a line. The line is expected in the following
	 * format:
	 * <code>atomID1:x1,y1,z1; atomID2:x2,y2,z2;...</code>
	 * 
	 * <p>
	 * The method returns a hash map where key is an atom id and value is double[]
	 * array containing 3 coordinates.
	 * 
	 * <p>
	 * If the line cannot be parsed, a warning will be logged and the method will
	 * return an partial (or otherwise compromised) hash map.
	 * 
	 * @param line data to parse
	 * @return hash map that maps atom ids to their coordinates
	 */
	private HashMap<Integer, double[]> parseCoordinates(String line) {
		HashMap<Integer, double[]> values = new HashMap<Integer, double[]>();

		// split drops trailing empty parts, so a final ";" is harmless, but "a;;b" yields an empty
		// entry that is logged as unparsable.
		for (String coord : line.split(";")) {
			coord = coord.trim();
			Matcher matcher = COORD_PATTERN.matcher(coord);
			if (matcher.matches()) {
				try {
					int atomID = Integer.parseInt(matcher.group(1));
					double[] coords = new double[3];
					coords[0] = Double.parseDouble(matcher.group(2));
					coords[1] = Double.parseDouble(matcher.group(3));
					coords[2] = Double.parseDouble(matcher.group(4));

					// A repeated atom id overwrites the earlier coordinates.
					values.put(atomID, coords);
				} catch (NumberFormatException nfe) {
					m_log.warn("Cannot parse values in coordinates '" + coord + "'", nfe);
				}
			} else
				m_log.warn("Cannot parse coordinates '" + coord + "'");
		}

		return values;
	}

	/*
	 * Main for coordinate pattern testing
	 */
	public static void main(String[] argv) {
		// Prints the regex groups for each entry, e.g. "1", "1.45", "-0.996", "0" for the first.
		String coords = "1:1.45,-0.996,0;2:-8.12,1.0,0.3333;";
		for (String coord : coords.split(";")) {
			System.out.println("Parsing " + coord);
			Matcher matcher = COORD_PATTERN.matcher(coord);
			if (matcher.matches())
				for (int i = 1; i < matcher.groupCount() + 1; i++)
					System.out.println("Match " + i + ": " + matcher.group(i));
			else
				System.out.println("Does not match");
		}
	}
}
