/*
 * Supplies the documents of a list that can be signed.
 */
package ru.telronor.bclient;

import ru.telronor.bclient.model.ISignableDoc;

public interface ISignableDocListPart
{
	Iterable<ISignableDoc> getSignableDocs();
}
