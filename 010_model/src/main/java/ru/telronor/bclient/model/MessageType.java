package ru.telronor.bclient.model;

/**
 * Only two directions: outgoing and incoming.
 */
public enum MessageType {

	OUTMESSAGE, 
	INMESSAGE;

}
