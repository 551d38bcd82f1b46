/*
 * Unit tests for three pieces of model logic: recipient search in ZpRecepient, a listener on the
 * root group hearing additions made in a child group, and Payer equality by oid.
 */
package ru.telronor.bclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModelLogicTest {

	@Test
	public void recepientSearchIgnoresCaseAndSkipsUnsetFields() {
		ZpRecepient r = new ZpRecepient();
		r.setLastName("Иванов");
		r.setPersonalAcc(new Account("40817810000000000001"));
		assertTrue(r.isMatchSubstring("иван"));
		assertTrue(r.isMatchSubstring("0001"));
		// Only the last name and the account are set, so "null" must not match the text of an
		// unset field.
		assertFalse(r.isMatchSubstring("null"));
		assertFalse(r.isMatchSubstring(""));
	}

	@Test
	public void rootListenerHearsAdditionsDeepInTheTree() {
		DocTypesGroup root = new DocTypesGroup(null, "root");
		DocTypesGroup group = new DocTypesGroup(root, "group");
		root.addEntry(group);
		final List<Object[]> events = new ArrayList<Object[]>();
		root.addDocTypesListener(new IDocTypesListener() {
			public void docTypesChanged(DocTypesGroup g, DocTypesEntry e) {
				events.add(new Object[] {g, e});
			}
		});
		DocTypesEntry entry = new DocTypesEntry(group, "entry", null);
		group.addEntry(entry);
		// Exactly one event, naming the child group and the entry, shows the root listener hears
		// an addition one level down.
		assertEquals(1, events.size());
		assertSame(group, events.get(0)[0]);
		assertSame(entry, events.get(0)[1]);
		assertSame(entry, group.getEntries()[0]);
	}

	@Test
	public void payersAreEqualOnlyBySavedOid() {
		Payer a = new Payer(), b = new Payer();
		// Without an oid only the same object is equal, so two fresh payers differ.
		assertNotEquals(a, b);
		a.setOid("1");
		b.setOid("1");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}
}
