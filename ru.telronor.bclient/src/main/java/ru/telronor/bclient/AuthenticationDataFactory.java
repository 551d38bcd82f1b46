/*
 * Builds AuthenticationData records from the session state held by the shared BcPlugin instance.
 * Every variant sets the binding code and key owner ID. The two signing variants also set a
 * payload, its signature from the given crypto module and key, the bundle version, the signature
 * algorithm name and the MAC string. The plugin must be constructed, so that getDefault is
 * non-null, before any of these methods is called.
 */
package ru.telronor.bclient;

import java.util.UUID;

import ru.telronor.bclient.crypto.CryptoModuleException;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.net.AuthenticationData;

public class AuthenticationDataFactory {
	/**
	 * Identity-only variant: data, signature, version, algorithm and MAC are left unset by this
	 * method.
	 */
	public static AuthenticationData newAuthenticationData() {
		AuthenticationData ad = new AuthenticationData();
		BcPlugin plugin = BcPlugin.getDefault();
		ad.setHwIdentCode(plugin.getBindingCode());
		ad.setKeySerialNumber(plugin.getKeyOwnerID());
		return ad;
	}
	
	/**
	 * The payload is the 36-character text form of a random UUID, encoded with the platform
	 * default charset, so each call signs fresh bytes.
	 */
	public static byte[] generateRandomData() {
		return UUID.randomUUID().toString().getBytes();
	}
	
	public static AuthenticationData newRandomAuthenticationData(ICryptoModule cryptoModule, Object key) 
			throws IllegalArgumentException, CryptoModuleException {
		AuthenticationData ad = new AuthenticationData();
		BcPlugin plugin = BcPlugin.getDefault();
		ad.setHwIdentCode(plugin.getBindingCode());
		ad.setKeySerialNumber(plugin.getKeyOwnerID());
		// The same array is stored as the data and passed for signing, so the signature matches
		// the data field exactly.
		byte[] authDataToSign = generateRandomData();
		ad.setData(authDataToSign);
		ad.setSignature(cryptoModule.getDataSignature(authDataToSign, key));
		ad.setVersionInfo(plugin.getVersionInfo());
		ad.setAlgName(cryptoModule.getSignAlgName(key));
		ad.setMac(plugin.getMac());
		return ad;
	}

	public static AuthenticationData newBaseObjectAuthenticationData(ICryptoModule cryptoModule, Object key, BaseObject baseObj) 
			throws IllegalArgumentException, CryptoModuleException {
		AuthenticationData ad = new AuthenticationData();
		BcPlugin plugin = BcPlugin.getDefault();
		ad.setHwIdentCode(plugin.getBindingCode());
		ad.setKeySerialNumber(plugin.getKeyOwnerID());
		// Signs the bytes of the object's OID string instead of random data; a null baseObj or a
		// null OID throws NullPointerException here.
		byte[] authDataToSign = baseObj.getOid().getBytes();
		ad.setData(authDataToSign);
		ad.setSignature(cryptoModule.getDataSignature(authDataToSign, key));
		ad.setVersionInfo(plugin.getVersionInfo());
		ad.setAlgName(cryptoModule.getSignAlgName(key));
		ad.setMac(plugin.getMac());
		return ad;
	}
}
