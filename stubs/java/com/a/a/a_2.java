/*
 * Stand-in for the crash reporter kit that NtApplication hands to a.a.a.a.c. It does nothing.
 */
package com.a.a;

public class a_2 {
}
