/*
 * Mutable holder for the credentials and identifiers passed as the first argument of most
 * IExchange operations. Every field starts null, is changed only through its setter, and nothing
 * is validated.
 */
package ru.telronor.bclient.net;

import ru.telronor.bclient.common.Utils;

public class AuthenticationData {
	private String keySerialNumber;
	/**
	 * setData and setSignature keep the caller's array itself rather than a copy, so later changes
	 * to that array show through here.
	 */
	private byte[] data;
	private byte[] signature;
	private String hwIdentCode;
	private String versionInfo;
	private String algName;
	private String mac;
	
	public AuthenticationData() {
	
	}

	public String getHwIdentCode() {
		return hwIdentCode;
	}

	public void setHwIdentCode(String hwIdentCode) {
		this.hwIdentCode = hwIdentCode;
	}

	public String getKeySerialNumber() {
		return keySerialNumber;
	}

	public void setKeySerialNumber(String keySerialNumber) {
		this.keySerialNumber = keySerialNumber;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
	public String getVersionInfo() {
		return versionInfo;
	}
	
	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}
	
	public String getAlgName() {
		return algName;
	}
	
	public void setAlgName(String algName) {
		this.algName = algName;
	}
	
	public String getMac() {
		return mac;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * Only four fields are printed, leaving out versionInfo, algName and mac. The two arrays go
	 * through Utils.toHex, and a null array prints as the text null.
	 */
	@Override
	public String toString() {
		return String.format("AuthData: sn=%s, data=%s, sign=%s, hwIdentCode=%s",
                keySerialNumber == null ? "null" : keySerialNumber,
                data == null ? "null" : Utils.toHex(data),
                signature == null ? "null" : Utils.toHex(signature),
                hwIdentCode);
	}
}
