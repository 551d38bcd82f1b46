/*
 * Bundle-relative icon paths used as image keys. They cover document-type entries and folders, the
 * add, delete and edit actions, and the warning, error and OK status icons.
 */
package ru.telronor.bclient;

/**
 * All image keys used in this Plugin
 */
public interface IImageKeys {

  String  DOCTYPEGROUP = "icons/doctypes.png";
  String  DOCTYPEENTRY = "icons/bullet_green.png";
  String  DOCFOLDER = "icons/folder.png";
  String  DOCFOLDER_OPENED = "icons/folder-open.png";
  public static final String ADD = "icons/add.png";
  public static final String DELETE = "icons/delete.png";
  public static final String EDIT = "icons/edit.png";
  /** Icons for status */
  public static final String WARN = "icons/warn.png";
  public static final String ERROR = "icons/error.png";
  public static final String OK = "icons/ok.png";
}
