package com.zallador.plugins.NaturalCoverage;

//the 50 char section header: "H1" and the section's data length in 8 digits
public class NaturalCoverageH1 {
	private String data;

	public NaturalCoverageH1(String data) {
		this.data = data;
	}

	public boolean is_valid() {
		return data.startsWith("H1") && NaturalCoverageUtil.convert2int(get_h1_data_len()) >= 0;
	}

	public String get_h1_data_len() {
		return data.substring(2, 10);
	}
}
