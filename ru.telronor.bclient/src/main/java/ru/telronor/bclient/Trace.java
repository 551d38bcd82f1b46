/*
 * Holds debug option keys of the form plug-in id, then debug, then a name, looked up by the
 * program's tracing code.
 */
package ru.telronor.bclient;

/** Константы для трассировки */
public interface Trace 
{
    final public static String SIGNDOCACTION	= "ru.telronor.bclient/debug/SignDocAction";
	final public static String SELFCHECK		= "ru.telronor.bclient/debug/SelfCheck";
	final public static String SELFCHECK_BASEDIR  = "ru.telronor.bclient/debug/SelfCheckBaseDir";
	final public static String STARTPATH        = "ru.telronor.bclient/debug/StartPath";
}
