/*
 * Mutable record of one named action with its ElemState and an optional message. State starts as
 * NEW unless the two-argument constructor supplies one, and the message stays null until
 * setMessage is called.
 */
package ru.telronor.bclient.common.dialogs;

public class InfoElem
{
	public enum ElemState {
		NEW, INPROCESS, COMPLETE_OK, COMPLETE_WARN, COMPLETE_ERROR, CONFIRM_REQUIRE, WARN;
	}
	
	private ElemState state = ElemState.NEW;
	private String actionName;
	private String message;
	
	public InfoElem(String actionName) {
		this.actionName = actionName;
	}
	
	public InfoElem(String actionName, ElemState state) {
		this.actionName = actionName;
		this.state = state;
	}
	
	public ElemState getState() {
		return state;
	}

	public void setState(ElemState state) {
		this.state = state;
	}

	public String getActionName() {
		return actionName;
	}
	
	public void setActionName(String action) {
		this.actionName = action;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
