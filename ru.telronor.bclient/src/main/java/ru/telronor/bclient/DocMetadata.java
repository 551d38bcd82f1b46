/*
 * Registry keyed by exact document class that links each class to a data provider, a verification
 * module and an edit-dialog class. Registering the same class again replaces the earlier entry,
 * and subclasses do not inherit a parent's registration. createDocEditDialog builds the registered
 * dialog by reflection.
 */
package ru.telronor.bclient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.verification.IDocVerificationModule;

public class DocMetadata
{
	private Map<Class, IDataProvider> providerMap = new HashMap<Class, IDataProvider>();
	private Map<Class, Class> dialogMap = new HashMap<Class, Class>();
	private Map<Class, IDocVerificationModule> verificationModulesMap = new HashMap<Class, IDocVerificationModule>();

	public void registerDocVerificationModule(Class objClass, IDocVerificationModule module)
	{
		verificationModulesMap.put(objClass, module);
	}
	
	public IDocVerificationModule getDocVerificationModule(Class objClass)
	{
		return verificationModulesMap.get(objClass);
	}
	
	public void registerDataProvider(Class objClass, IDataProvider provider)
	{
		providerMap.put(objClass, provider);
	}
	
	public IDataProvider getDataProvider(Class objClass)
	{
		return providerMap.get(objClass);
	}

	public void registerDocEditDialog(Class objClass, Class dialogClass)
	{
		dialogMap.put(objClass, dialogClass);
	}

	public Dialog createDocEditDialog(Shell parentShell, Object doc, boolean readOnly)
	{
		// Looks up the document's runtime class, so a null doc throws NullPointerException.
		Class dialogClass = dialogMap.get(doc.getClass());
		if (dialogClass == null)
		{
			return null;
		}
		Dialog dlg;
		try
		{
			// Requires a public constructor taking exactly (Shell, the doc's class). Any
			// reflection or constructor failure returns null, the same result as a missing
			// registration.
			Constructor constructor = dialogClass.getConstructor(Shell.class, doc.getClass());
			dlg = (Dialog)constructor.newInstance(parentShell, doc);
		}
		catch(Exception e)
		{
			return null;
		}
		try
		{
			// setReadOnly is optional: a dialog without a public setReadOnly(boolean) is returned
			// as constructed, and any exception thrown by it is ignored.
			Method method = dialogClass.getMethod("setReadOnly", boolean.class);
			method.invoke(dlg, readOnly);
		}
		catch (Exception e)
		{
			// do nothing
		}
		return dlg;
	}
}
