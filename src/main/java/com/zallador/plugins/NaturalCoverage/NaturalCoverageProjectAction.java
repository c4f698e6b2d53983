/*
 * A job-page action that draws a coverage trend from the stored coverage results of every finished
 * build. Each time a graph is asked for, it reads every build's result again, adds covered and
 * not-covered percentages and a test-case count per build, and hands the dataset to the graph
 * class.
 */
package com.zallador.plugins.NaturalCoverage;

import hudson.model.Action;
import hudson.model.Job;
import hudson.model.Run;
import hudson.util.Graph;
import hudson.util.RunList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.data.category.CategoryDataset;

/**
 * This class builds the trend graph for a project.
 * 
 */
public class NaturalCoverageProjectAction implements Action {
 
    private Job<?, ?> project;
	/**
	 * Only stored here and returned by showFloatingGraph.
	 */
	private boolean showFloatingGraph;

    public NaturalCoverageProjectAction(Job<?, ?> project, boolean showFloatingGraph) {
        this.project = project;
        this.showFloatingGraph = showFloatingGraph;
    }

	
	public String getDisplayName() {
		return "Coverage Trend Graph";
	}

	public String getIconFileName() {
		 return "graph.png";
	}

	public String getUrlName() {
		return "coverageProjectResult";
	}

    public Job<?,?> getProject() {
  	  return project;
    }
    
    public String getProjectName() {
    	return project.getName();
    }

	public Graph getTrendGraph() {
		return new NaturalCoverageProjectGraph(createDataset());
	}

	public Graph getProjectGraph() {
		return new NaturalCoverageProjectGraph(createDataset(), true);
	}

	/**
	 * Builds still running are left out, so a build that is in progress never shows as zero
	 * coverage.
	 */
	private CategoryDataset createDataset() {
		NaturalCoverageCatagoryDataset dataset = new NaturalCoverageCatagoryDataset();
		RunList<?> buildList = project.getBuilds();
		
		List<Run<?,?>> filteredBuildList = new ArrayList<Run<?,?>>();
		
		for (Iterator iterator = buildList.iterator(); iterator.hasNext();) {
			Run<?, ?> build = (Run<?, ?>) iterator.next();
			if (build.isBuilding()) {
				continue;
			}
			filteredBuildList.add(build);
		}
		
		
		// Jenkins lists builds newest first, so walking back to front puts columns in order from
		// oldest to newest.
		for ( int i = filteredBuildList.size() - 1; i >= 0; i-- ) {
			Run<?, ?> build = filteredBuildList.get(i);
			    // A build with no stored result is plotted as 0 covered, 100 not covered and 0
			    // test cases.
			    NaturalCoverageResult cr = getCoverageResult(build);
			    int buildNumber = build.getNumber();
			    float coveredValue = getCoveredPercentageOfAllStatements(cr);
			    // The two series add up to 100 for each build column.
			    float notcoveredValue = 100.0F - coveredValue;
			    int numberOfTestCases = getNumberOfTestCases(cr);
                dataset.addValue(coveredValue, "covered", "#"+buildNumber);
                dataset.addValue(notcoveredValue, "notcovered", "#"+buildNumber);
                // The count is stored as a string, under the same column label as the percentages.
                dataset.putTestCaseCount("#"+buildNumber, ""+numberOfTestCases);
		    }
		return dataset;
	}
	
	private NaturalCoverageResult getCoverageResult(Run<?, ?> build) {
		return NaturalCoverageResult.readCoverageResult(build, null);
	}
	
	private float getCoveredPercentageOfAllStatements(NaturalCoverageResult cr) {
		float rc = 0;
		
		if (cr != null) {
			rc = (float) cr.getCoveredPercentageOfAllStatements();
		}
		
		return rc;
	}
	
	private int getNumberOfTestCases(NaturalCoverageResult cr) {
		int rc = 0;
		
		if (cr != null) {
			rc = cr.getNumberOfTestCaseKeys();
		}
		
		return rc;
	}
	
	public boolean showFloatingGraph() {
		return showFloatingGraph;
	}
}
