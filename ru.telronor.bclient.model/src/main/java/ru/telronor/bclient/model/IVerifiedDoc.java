/*
 * Contract for documents that hold a VerificationStatus value.
 */
package ru.telronor.bclient.model;

public interface IVerifiedDoc {
	
	public abstract VerificationStatus getVerificationStatus();
	
	public abstract void setVerificationStatus(VerificationStatus verificationStatus);

}
