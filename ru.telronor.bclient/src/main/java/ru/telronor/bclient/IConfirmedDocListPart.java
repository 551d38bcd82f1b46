/*
 * Supplies the unconfirmed documents of a list, each carrying a sum.
 */
package ru.telronor.bclient;

import ru.telronor.bclient.model.IDocWithSum;

public interface IConfirmedDocListPart
{
	Iterable<IDocWithSum> getUnconfirmedDocs();
}
