package com.zallador.plugins.NaturalCoverage;

import hudson.XmlFile;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The coverage of one build, kept as naturalCoverage.xml in the build's directory.
 */
public class NaturalCoverageResult {
	//statement total per object key
	private Map<String, Integer> totalNumberOfStatements = new HashMap<String, Integer>();
	//executed statements (key2) per object key
	private Map<String, Set<String>> statements = new HashMap<String, Set<String>>();

	public void setTotalNumberOfStatements(String key, int numberOfStatements) {
		totalNumberOfStatements.put(key, numberOfStatements);
	}

	public void incrementStatements(String key, String key2) {
		Set<String> executed = statements.get(key);
		if (executed == null) {
			statements.put(key, executed = new HashSet<String>());
		}
		executed.add(key2);
	}

	//distinct statements executed in the objects that have a total, of the sum of the totals
	public double getCoveredPercentageOfAllStatements() {
		int total = 0;
		int covered = 0;
		for (Map.Entry<String, Integer> e : totalNumberOfStatements.entrySet()) {
			total += e.getValue();
			Set<String> executed = statements.get(e.getKey());
			if (executed != null) {
				covered += executed.size();
			}
		}
		return total == 0 ? 0 : 100.0 * covered / total;
	}

	public int getNumberOfTestCaseKeys() {
		Set<String> keys = new HashSet<String>(totalNumberOfStatements.keySet());
		keys.addAll(statements.keySet());
		return keys.size();
	}

	public void writeCoverageResult(Run<?, ?> build) throws IOException {
		getFile(build).write(this);
	}

	//null when the build has no result or it cannot be read
	public static NaturalCoverageResult readCoverageResult(Run<?, ?> build, TaskListener listener) {
		XmlFile file = getFile(build);
		if (file.exists()) {
			try {
				return (NaturalCoverageResult) file.read();
			} catch (IOException | RuntimeException e) {
				if (listener != null) {
					e.printStackTrace(listener.error("Cannot read " + file));
				}
			}
		}
		return null;
	}

	private static XmlFile getFile(Run<?, ?> build) {
		return new XmlFile(new File(build.getRootDir(), "naturalCoverage.xml"));
	}
}
