/*
 * Mutable result record pairing a document that carries a status with the Packet, DocStatus,
 * DocCompleteInfo and hash reported for it; IExchange.getEdPacketsStatus returns a list of these.
 */
package ru.telronor.bclient.net;

import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.DocStatus;
import ru.telronor.bclient.model.IStatusDoc;

public class EdPacket {
	private IStatusDoc docWithStatus;
	private Packet packet;
	private DocStatus docStatus;
	private DocCompleteInfo dci;
	private String hash;
	
	/**
	 * Leaves every field null. The other constructor sets only docWithStatus, so the remaining
	 * four fields need their setters.
	 */
	public EdPacket() {
		
	}
	public EdPacket(IStatusDoc docWithStatus) {
		this.docWithStatus = docWithStatus;
	}
	public IStatusDoc getDocWithStatus() {
		return docWithStatus;
	}
	public void setDocWithStatus(IStatusDoc docWithStatus) {
		this.docWithStatus = docWithStatus;
	}
	public Packet getPacket() {
		return packet;
	}
	public void setPacket(Packet packet) {
		this.packet = packet;
	}
	public DocStatus getDocStatus() {
		return docStatus;
	}
	public void setDocStatus(DocStatus docStatus) {
		this.docStatus = docStatus;
	}
	public DocCompleteInfo getDci() {
		return dci;
	}
	public void setDci(DocCompleteInfo dci) {
		this.dci = dci;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
}
