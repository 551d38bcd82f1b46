package ru.telronor.bclient.model;

/**
 * Именованное значение, привязанное к объекту с идентификатором objOid (таблица objects), например
 * время присвоения документу статуса.
 */
public class ObjectValue extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String objOid;
	private String name;
	private String value;

	public String getObjOid() {
		return objOid;
	}

	public void setObjOid(String objOid) {
		this.objOid = objOid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
