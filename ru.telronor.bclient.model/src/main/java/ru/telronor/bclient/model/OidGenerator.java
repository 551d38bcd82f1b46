/*
 * Returns a new random UUID in its 36-character text form.
 */
package ru.telronor.bclient.model;

import java.util.UUID;

public class OidGenerator {
	
	public static String generate(){
		UUID id = UUID.randomUUID();
		return id.toString();
	}
}
