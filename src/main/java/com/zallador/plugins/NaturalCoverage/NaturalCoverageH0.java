/*
 * valid only when the text starts with "H0"; later chars go unchecked.
 */
package com.zallador.plugins.NaturalCoverage;

//the 100 char file header
public class NaturalCoverageH0 {
	private String data;

	public NaturalCoverageH0(String data) {
		this.data = data;
	}

	public boolean is_valid() {
		return data.startsWith("H0");
	}
}
