/*
 * Marker interface with no methods; implementing it only tags a class.
 */
package ru.telronor.bclient.model;

public interface IPersistentObject {
}
