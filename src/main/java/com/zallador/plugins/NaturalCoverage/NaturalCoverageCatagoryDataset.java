package com.zallador.plugins.NaturalCoverage;

import java.util.HashMap;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

//the trend values, and each build's test case count for the graph's labels
public class NaturalCoverageCatagoryDataset extends DefaultCategoryDataset {
	private Map<String, String> testCaseCounts = new HashMap<String, String>();

	public void putTestCaseCount(String category, String count) {
		testCaseCounts.put(category, count);
	}

	public String getTestCaseCount(String category) {
		return testCaseCounts.get(category);
	}
}
