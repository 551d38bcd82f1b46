/*
 * Contract for the object registered in Globals; ExceptionHandler reads its plugin id.
 */
package ru.telronor.bclient.common;

import java.util.List;

public interface IMyApplication {
	public String getApplicationPluginId();

	public List getSendDocProvidersList();
}
