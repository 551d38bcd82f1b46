/*
 * Describes one key or certificate from a key store: its alias, store type, crypto provider, owner
 * and issuer names, and validity dates held as text. Each field is set on its own. keyUsage has a
 * setter but no getter, so it can be stored but not read back through this class.
 */
package ru.telronor.bclient.model;

/**
 * Сведения о ключе (сертификате) из хранилища ключей: синоним, тип хранилища, крипто ядро, владелец,
 * издатель и срок действия (даты в виде текста).
 */
public class KeysInfo {

	private String alias;
	private String type;
	private CryptoProvider provider;
	private String orgName;
	private String caName;
	/**
	 * Kept as text, so no date parsing or format check happens here.
	 */
	private String startDate;
	private String endDate;
	private String keyUsage;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	public void setProvider(CryptoProvider provider) {
		this.provider = provider;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getCaName() {
		return caName;
	}

	public void setCaName(String caName) {
		this.caName = caName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setKeyUsage(String keyUsage) {
		this.keyUsage = keyUsage;
	}
}
