package org.ixvanix.nativecommon.po.model;

/**
 * One translation of a PO file: a key (msgid) and its value (msgstr).
 */
public class MsgEntry {

	private String msgId = ""; //$NON-NLS-1$
	private String msgStr = ""; //$NON-NLS-1$

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgStr() {
		return msgStr;
	}

	public void setMsgStr(String msgStr) {
		this.msgStr = msgStr;
	}
}
