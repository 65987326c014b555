/*
 * Parses one line from the CE manager into a reply type, an optional numeric channel and the
 * message body. An integer prefix makes a status line, a named prefix is matched against each
 * type's control word, and any other prefix is logged as malformed.
 */
package com.dalvefen.plugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CEMgrReply {
	public enum ReplyTypes {
		/**
		 * Types with a null control word are never matched by name; the constructor sets them by
		 * its own rules.
		 */
		UNSPECIFIED(null), STATUS(null), OUTPUT("output"), DONE("done"), PID("pid"), MALFORMED(
				null), ERROR("error"), COORDS("coords"), UPDATE_SAMPLE("updateSample");

		private String controlCmd;

		ReplyTypes(String controlCmd) {
			this.controlCmd = controlCmd;
		}

		public String controlCmd() {
			return controlCmd;
		}
	};

	private static Logger m_log = LogManager.getLogger(CEMgrReply.class);

	private ReplyTypes type = null;
	private int channel = -1;
	private String message;

	/**
	 * Create a {@link CEMgrReply} instance by parsing an incoming message in given
	 * format.
	 * 
	 * @param origMessage full message received from CEMgr
	 */
	CEMgrReply(String origMessage) {
		int index = origMessage.indexOf(']');
		if (index < 0) {
			// no change
			message = origMessage;
			type = ReplyTypes.UNSPECIFIED;
		} else {
			// Reads from the second character to the first ']', so "[3]Running" gives channel 3,
			// STATUS and message "Running".
			String typeString = origMessage.substring(1, index);
			message = origMessage.substring(index + 1);
			try {
				channel = Integer.parseInt(typeString);
				type = ReplyTypes.STATUS;
			} catch (NumberFormatException nfe) {
				// Check for any other type
				for (ReplyTypes givenType : ReplyTypes.values()) {
					if (givenType.controlCmd() != null
							&& typeString.equalsIgnoreCase(givenType.controlCmd())) {
						type = givenType;
						break;
					}
				}

				// No type specified -> malformed
				if (type == null) {
					type = ReplyTypes.MALFORMED;
					message = origMessage;
					m_log.error("Unexpected message: '" + origMessage + "'!!!");
				}
			}
		}
	}

	public int channel() {
		return this.channel;
	}

	public String getMessage() {
		return this.message;
	}

	public ReplyTypes getType() {
		return this.type;
	}
}
