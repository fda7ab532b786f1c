package com.lansanix.tools.screcord.dlg;

/**
 * Has no members and is not referenced in these files.
 */
public class T {


}
