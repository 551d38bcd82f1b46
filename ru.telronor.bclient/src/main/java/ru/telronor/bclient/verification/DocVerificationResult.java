/*
 * A plain mutable holder with no logic of its own: the boolean tells an error from a warning, and
 * fieldName ties the description to a field of the document. Until the setters are called, the
 * fields are false and null.
 */
package ru.telronor.bclient.verification;

/**
 * Одна найденная при проверке документа ошибка или предупреждение.
 */
public class DocVerificationResult {
	private boolean error;
	private String fieldName;
	private String description;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
