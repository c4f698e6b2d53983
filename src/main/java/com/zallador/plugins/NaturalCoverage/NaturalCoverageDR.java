package com.zallador.plugins.NaturalCoverage;

//an uncompressed data record: event type 0-1, covered flag 2, library 3-10, object 11-18,
//statement count (PI) or line number (NS) 19-23
public class NaturalCoverageDR {
	private String data;

	public NaturalCoverageDR(String data) {
		this.data = data;
	}

	public boolean is_valid() {
		return data.substring(0, 2).matches("[A-Z]{2}");
	}

	public boolean isCovered() {
		return data.charAt(2) == 'Y';
	}

	public boolean isPIofProgramRecord() {
		return data.startsWith("PI");
	}

	public boolean isNS() {
		return data.startsWith("NS");
	}

	public String generateKey() {
		return data.substring(3, 11).trim() + "/" + data.substring(11, 19).trim();
	}

	public String generateKey2() {
		return data.substring(19, 24);
	}

	public int getNumberOfStatements() {
		return NaturalCoverageUtil.convert2int(generateKey2());
	}
}
