/*
 * A class with no fields, methods or declared supertype.
 */
package ru.telronor.bclient.model;

public class DocumentConfirmResult {

	
	
}
