/*
 * Contract for objects tied to a packet by oid, with a type id.
 */
package ru.telronor.bclient.model;

public interface IPackedObject {
	
	public abstract void setPacketOid(String poid);
	
	public abstract String getPacketOid();
	
	public String getObjectTypeId();
	
}
