/*
 * Follows one payment order through the provider on the shared test database. Once created and
 * saved, the order appears in the working list for its date. After its status is saved as
 * executed, it appears only in the completed list. A copy gets the next number and an empty oid
 * until it is saved. The filters are set on the provider object and stay set between reads, so
 * each read sets the status and both dates again.
 */
package ru.telronor.bclient.ed101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import ru.telronor.bclient.TestSupport;
import ru.telronor.bclient.db.ObjectValueProvider;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.model.Ed101;

/** Платежное поручение: новое в рабочем списке, исполненное - в завершенных, копия - новый документ, удаление. */
public class Ed101ProviderTest {

	/** Как DocListEditor: рабочий список с первым статусом из getDocStatuses, завершенный - без статуса. */
	private static List<String> list(Ed101Provider p, String status, Date day) throws Exception {
		p.setStatus(status);
		p.setDateFrom(day);
		p.setDateTo(day);
		List<String> oids = new ArrayList<String>();
		// Only oids are compared, so a document loaded as a new object still matches.
		for (Object o : p.populate(true))
			oids.add(((Ed101) o).getOid());
		return oids;
	}

	@Test
	public void orderMovesFromWorkingToCompletedListAndCopyStartsNew() throws Exception {
		TestSupport.openDb();
		Ed101Provider p = Ed101Provider.getProvider();
		Ed101 doc = p.createAndInitialize();
		doc.setSum(1500.5);
		p.save(doc);
		Date day = doc.getAccDoc().getDocDate();
		int no = doc.getAccDoc().getDocNo();
		String working = p.getDocStatuses()[0];
		assertTrue(list(p, working, day).contains(doc.getOid()));
		assertFalse(list(p, null, day).contains(doc.getOid()));
		// время статуса - для квитанции (DocListEditor.getSelectedDocsWithStatusTime)
		assertNotNull(ObjectValueProvider.getProvider().getValueByObjOidAndName(doc.getOid(), "новый"));
		// импорт не отмечает документ с той же датой и номером
		assertTrue(p.isStored(new Object[] { day, no }));

		doc.setStatus("исполнен");
		p.saveStatus(doc);
		assertFalse(list(p, working, day).contains(doc.getOid()));
		assertTrue(list(p, null, day).contains(doc.getOid()));

		// The copy's number is the original's plus one, and its oid stays empty until save assigns
		// one, which the working-list check after save relies on.
		Ed101 copy = p.getDocCopy(doc).getDoc();
		assertEquals("новый", copy.getStatus());
		assertEquals("", copy.getOid());
		assertEquals(no + 1, copy.getAccDoc().getDocNo());
		assertEquals(1500.5, copy.getSum(), 0);
		p.save(copy);
		assertTrue(list(p, working, day).contains(copy.getOid()));
		// Both documents are deleted, so later runs on the same database start without them. Once
		// the copy is gone, its date and number are no longer reported as stored.
		p.delete(copy);
		assertFalse(p.isStored(new Object[] { day, no + 1 }));
		p.delete(doc);
	}
}
