/*
 * Holds the bank's report on the latest program version: version numbers, build id and date,
 * description, module id and whether the update is important. buildId and moduleId have setters
 * only and are read just by toString.
 */
package ru.telronor.bclient.net;

import java.util.Date;

/**
 * Сведения банка о последней версии программы.
 */
public class VersionInfo {
	private int majorVersion;
	private int minorVersion;
	private int build;
	private String buildId;
	private Date buildDate;
	private String description;
	private String moduleId;
	private boolean important;

	public int getMajorVersion() {
		return majorVersion;
	}
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}
	public int getMinorVersion() {
		return minorVersion;
	}
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}
	public int getBuild() {
		return build;
	}
	public void setBuild(int build) {
		this.build = build;
	}
	public void setBuildId(String buildId) {
		this.buildId = buildId;
	}
	public Date getBuildDate() {
		return buildDate;
	}
	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	public boolean isImportant() {
		return important;
	}
	public void setImportant(boolean important) {
		this.important = important;
	}

	@Override
	public String toString() {
		// Gives text such as "3.1.42 (core, abc) от " followed by Date.toString of buildDate. A
		// null module id, build id or date prints as "null".
		return String.format("%d.%d.%d (%s, %s) от %s", majorVersion, minorVersion, build, moduleId, buildId, buildDate);
	}
}
