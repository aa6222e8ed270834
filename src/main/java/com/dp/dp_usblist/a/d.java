/*
 * Declares an empty public class d with no members.
 */
package com.dp.dp_usblist.a;

public class d {
}
