package ru.telronor.bclient.model;

/**
 * Directions of letters; SERVICEMESSAGE is the outgoing service letter (IN_OUT = 2).
 */
public enum MessageType {

	OUTMESSAGE, 
	INMESSAGE,
	SERVICEMESSAGE;

}
