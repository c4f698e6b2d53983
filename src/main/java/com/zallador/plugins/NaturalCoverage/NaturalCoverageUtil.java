package com.zallador.plugins.NaturalCoverage;

public class NaturalCoverageUtil {
	//s, trimmed, as a decimal number; -1 when it is not one
	public static int convert2int(String s) {
		s = s.trim();
		return s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
	}
}
