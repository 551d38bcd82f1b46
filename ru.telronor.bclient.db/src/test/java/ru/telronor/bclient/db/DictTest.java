/*
 * Tests the bank, payer and payee dictionary providers against the test database from DbTestBase.
 * Each test works through a provider singleton: it saves entries, reads them back with populate or
 * a lookup, and checks replacement, filtering, the default payer and deletion. Payers take their
 * bank from the bank dictionary, so a bank must be stored before a payer refers to it.
 */
package ru.telronor.bclient.db;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.PayeeDict;
import ru.telronor.bclient.model.Payer;

public class DictTest extends DbTestBase {

	/**
	 * Builds and saves one bank whose correspondent account ends in the last three digits of the
	 * BIC, so 48860889 gives 889 and the account 30101810300000000889 checked below.
	 */
	static void bank(long bic, String name, boolean active, Date modified) throws Exception {
		BanksDict b = new BanksDict();
		b.setBic(bic);
		b.setName(name);
		b.setCorrAccount(new Account("30101810300000000" + bic % 1000));
		b.setActive(active);
		b.setModified(modified);
		BanksDictProvider.getProvider().save(b);
	}

	@Test
	public void banksAreLoadedReplacedAndFiltered() throws Exception {
		BanksDictProvider provider = BanksDictProvider.getProvider();
		Date day1 = java.sql.Date.valueOf("2024-03-01"), day2 = java.sql.Date.valueOf("2024-03-02");
		// This entry is saved before emptyDict, so it must not survive it; only the four banks
		// saved afterwards count.
		bank(44525225, "Old", true, day2);
		provider.emptyDict();
		bank(48860889, "Bank B", true, day2);
		// The same BIC is saved inactive and then active. Two banks from populate, Bank A among
		// them, means the later save replaced the earlier one and the inactive Closed bank was
		// left out.
		bank(44525225, "Bank A", false, day1);
		bank(44525225, "Bank A", true, day1);
		bank(40000000, "Closed", false, day1);
		Object[] banks = provider.populate(true);
		assertEquals(2, banks.length);
		// Bank A is expected first although Bank B was saved first, so the result does not follow
		// save order.
		assertEquals(44525225, ((BanksDict) banks[0]).getBic());
		assertEquals("Bank A", ((BanksDict) banks[0]).getName());
		assertEquals("30101810300000000889", ((BanksDict) banks[1]).getCorrAccount().getNumber());
		// Lookup by BIC still finds an inactive bank, while an unknown BIC gives null.
		assertFalse(provider.getBanksDictByBic(40000000).isActive());
		assertNull(provider.getBanksDictByBic(1));
		// The expected last update is day2, the latest modified date among the stored banks.
		assertEquals(day2.getTime(), provider.getLastUpdateDate().getTime());
		provider.emptyDict();
		assertEquals(0, provider.populate(true).length);
		assertNull(provider.getLastUpdateDate());
	}

	@Test
	public void payersKeepOneDefault() throws Exception {
		PayerDictProvider provider = PayerDictProvider.getProvider();
		bank(48860889, "Bank B", true, new Date());
		List<Payer> payers = new ArrayList<>();
		// Both payers share the INN; their accounts differ only in the last digit, the list size
		// at that moment, so they end in 0 and 1.
		for (String name : new String[] { "ООО Один", "ООО Два" }) {
			Payer p = new Payer();
			p.setName(name);
			p.setInn("1234567890");
			p.setBank(BanksDictProvider.getProvider().getBanksDictByBic(48860889).toBank());
			p.setAccount(new Account("4070281000000000000" + payers.size()));
			assertNotNull(provider.save(p));
			payers.add(p);
		}
		provider.setDefaultPayer(payers.get(1));
		assertEquals("ООО Два", provider.getDefaultPayer(true).getName());
		payers.get(0).setName("ООО Первый");
		provider.save(payers.get(0));
		provider.setDefaultPayer(payers.get(0));
		assertEquals("ООО Первый", provider.getDefaultPayer(false).getName());
		provider.setDefaultPayer(payers.get(1));
		assertEquals(2, provider.populate(true).length);
		assertEquals(2, provider.getAllAccounts().size());
		provider.delete(payers.get(1));
		// Deleting the default payer leaves no default rather than promoting the remaining payer.
		assertNull(provider.getDefaultPayer(true));
		Object[] left = provider.populate(true);
		assertEquals(1, left.length);
		assertEquals("ООО Первый", ((Payer) left[0]).getName());
		Payer absent = new Payer();
		absent.setOid("absent");
		provider.setDefaultPayer((Payer) left[0]);
		// Naming an unknown payer as default throws, and the earlier default stays in place.
		assertThrows(DatabaseException.class, () -> provider.setDefaultPayer(absent));
		assertEquals("ООО Первый", provider.getDefaultPayer(true).getName());
		provider.delete(payers.get(0));
		assertEquals(0, provider.getPayersCount());
	}

	@Test
	public void payeeEditsReachTheEditorsListener() throws Exception {
		PayeeDictProvider provider = PayeeDictProvider.getProvider();
		List<Class<?>> changes = new ArrayList<>();
		provider.addDocChangeListener(changes::add);
		PayeeDict payee = new PayeeDict();
		payee.getCustomer().setName("ИП Петров");
		payee.getCustomer().getBank().setBic(48860889);
		payee.getDepartamentalInfo().setCbc("18210102010011000110");
		// The oid returned by the first save is put on the object so that the second save updates
		// the same entry, as the next assertion checks.
		payee.setOid(provider.save(payee));
		payee.setComment("аренда");
		assertEquals(payee.getOid(), provider.save(payee));
		PayeeDict stored = (PayeeDict) provider.populate(true)[0];
		assertEquals("аренда", stored.getComment());
		assertEquals("18210102010011000110", stored.getDepartamentalInfo().getCbc());
		provider.delete(payee);
		assertEquals(0, provider.populate(true).length);
		// Three writes were made, yet exactly two notifications are expected.
		assertEquals(2, changes.size());
	}

	@Test
	public void saveRejectsAnotherType() {
		// A provider given an entry of another dictionary type throws instead of storing it.
		assertThrows(IllegalArgumentException.class, () -> PayerDictProvider.getProvider().save(new PayeeDict()));
	}
}
