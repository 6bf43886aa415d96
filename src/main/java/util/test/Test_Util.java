/*
 * Prints the hash that Util.strHash computes for a fixed sample string.
 */
package util.test;

import util.util.Util;

public class Test_Util {
	public static void main(String[] args) {
		System.out.println( Util.strHash("awa"));
	}
}
