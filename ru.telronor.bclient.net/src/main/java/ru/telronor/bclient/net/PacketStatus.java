/*
 * Integer packet status codes 0 to 7. Interface constants are already public static final, so the
 * written modifiers add nothing.
 */
package ru.telronor.bclient.net;

public interface PacketStatus {
	    static final int NEW = 0;
	    static final int NOT_RECEIVED = 1;
	    static final int STORE_ERROR = 2;
	    static final int DUPLICATE = 3;
	    static final int PROCESSED = 4;
	    static final int INVALID_PACKET = 5;
	    static final int VALIDATION_ERROR = 6;
	    static final int MAX_LIMIT = 7;
}
