/*
 * Part of the stand-in for Jawin (the Java/COM bridge), which no registry serves: the one COM
 * server it reaches, WMI's scripting API (WbemScripting.SWbemLocator) on the local computer,
 * answered from this Linux machine's own data. It knows the WMI classes and properties that the
 * program asks for; any other query, class or property fails as WMI fails.
 */
package org.jawin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalWmi {
	interface Dispatch {
		Object invoke(String name, Object[] args) throws COMException;
	}

	private static final Pattern SELECT_ALL = Pattern.compile("(?i)\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s*");

	private LocalWmi() {
	}

	static Dispatch create(String progId) throws COMException {
		if (!"WbemScripting.SWbemLocator".equalsIgnoreCase(progId))
			throw new COMException("CO_E_CLASSSTRING: " + progId);
		return (name, args) -> {
			if (!name.equalsIgnoreCase("ConnectServer"))
				throw unknown(name);
			String server = (String) args[0], namespace = (String) args[1];
			if (!(server == null || server.isEmpty() || server.equals(".") || server.equalsIgnoreCase("localhost")))
				throw new COMException("Only the local computer is reachable: " + server);
			if (!(namespace == null || namespace.isEmpty() || namespace.replace('\\', '/').equalsIgnoreCase("root/cimv2")))
				throw new COMException("WBEM_E_INVALID_NAMESPACE: " + namespace);
			return new DispatchPtr(LocalWmi::execQuery);
		};
	}

	/** SWbemServices: ExecQuery(query, language, flags, context) gives an SWbemObjectSet. */
	private static Object execQuery(String name, Object[] args) throws COMException {
		if (!name.equalsIgnoreCase("ExecQuery"))
			throw unknown(name);
		if (args.length > 1 && args[1] != null && !"WQL".equalsIgnoreCase((String) args[1]))
			throw new COMException("WBEM_E_INVALID_QUERY_TYPE: " + args[1]);
		Matcher m = SELECT_ALL.matcher((String) args[0]);
		if (!m.matches())
			throw new COMException("WBEM_E_INVALID_QUERY: " + args[0]);
		Map<String, Object> props = instance(m.group(1));
		List<DispatchPtr> items = List.of(new DispatchPtr((n, a) -> {
			if (!props.containsKey(n))
				throw new COMException("WBEM_E_NOT_FOUND: " + n);
			return props.get(n);
		}));
		return new DispatchPtr((n, a) -> {
			if (n.equalsIgnoreCase("Count"))
				return items.size();
			if (n.equalsIgnoreCase("_NewEnum"))
				return new IUnknown(items.iterator());
			throw unknown(n);
		});
	}

	/**
	 * The one instance of a class, from the firmware data the kernel shows every user. The serial
	 * numbers there are root-only, so the OS's own machine id stands for the machine's serial, and
	 * the SMBIOS version (also root-only) stays empty: the answers do not depend on who asks.
	 */
	private static Map<String, Object> instance(String wmiClass) throws COMException {
		Map<String, Object> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (wmiClass.equalsIgnoreCase("Win32_BIOS")) {
			String version = read("/sys/class/dmi/id/bios_version");
			String date = read("/sys/class/dmi/id/bios_date");
			String[] mdy = date == null ? new String[0] : date.split("/");
			p.put("BuildNumber", null);
			p.put("Manufacturer", read("/sys/class/dmi/id/bios_vendor"));
			p.put("Name", version);
			p.put("ReleaseDate", mdy.length == 3 ? mdy[2] + mdy[0] + mdy[1] + "000000.000000+000" : null);
			p.put("SerialNumber", read("/etc/machine-id"));
			p.put("SMBIOSBIOSVersion", version);
			p.put("SMBIOSMajorVersion", null);
			p.put("SMBIOSMinorVersion", null);
			p.put("Version", read("/sys/class/dmi/id/bios_release"));
		}
		else if (wmiClass.equalsIgnoreCase("Win32_BaseBoard")) {
			p.put("Manufacturer", read("/sys/class/dmi/id/board_vendor"));
			p.put("Product", read("/sys/class/dmi/id/board_name"));
		}
		else
			throw new COMException("WBEM_E_INVALID_CLASS: " + wmiClass);
		return p;
	}

	/** The trimmed text of a file, null where the machine has none. */
	private static String read(String file) {
		try {
			String s = Files.readString(Path.of(file)).trim();
			return s.isEmpty() ? null : s;
		}
		catch (IOException e) {
			return null;
		}
	}

	private static COMException unknown(String name) {
		return new COMException("DISP_E_UNKNOWNNAME: " + name);
	}
}
