package com.lansanix.tools.screcord.dlg;

/**
 * Has no members and is not referenced.
 */
public class T {


}
