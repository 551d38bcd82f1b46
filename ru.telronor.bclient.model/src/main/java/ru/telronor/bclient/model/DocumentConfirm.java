/*
 * Plain bean for a confirmation request: a code id, a phone number, confirm and expires flags, and
 * a list of DocStatus entries. Each value is stored and returned through a getter and setter with
 * no checks, so null or any other value is kept as given.
 */
package ru.telronor.bclient.model;

import java.util.List;

public class DocumentConfirm {
	
	private String code_id;
	private String phone;
	private boolean confirm;
	private boolean expires;
	
	private List<DocStatus> docs;

	public List<DocStatus> getDocs() {
		return docs;
	}

	public void setDocs(List<DocStatus> docs) {
		this.docs = docs;
	}

	public String getCode_id() {
		return code_id;
	}

	public void setCode_id(String code_id) {
		this.code_id = code_id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public boolean isExpires() {
		return expires;
	}

	public void setExpires(boolean expires) {
		this.expires = expires;
	}

}
