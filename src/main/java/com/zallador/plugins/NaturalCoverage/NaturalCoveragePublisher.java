/*
 * A post-build recorder that the job form builds through its annotated constructor. The getters
 * keep the constructor's parameter names, so the form can show the saved values. perform hands the
 * pattern and workspace to NaturalCoverageProcessor, writes the result into the build, then logs
 * it. An exception from those calls leaves perform before the log line.
 */
package com.zallador.plugins.NaturalCoverage;

import hudson.Extension;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.BuildListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.BuildStepMonitor;
import hudson.tasks.Publisher;
import hudson.tasks.Recorder;

import java.io.IOException;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * The post-build step: reads the report files, keeps the result with the build and adds the trend action.
 */
public class NaturalCoveragePublisher extends Recorder {
	private final String coverageReportFiles;
	private final boolean showFloatingGraph;

	@DataBoundConstructor
	public NaturalCoveragePublisher(String coverageReportFiles, boolean showFloatingGraph) {
		this.coverageReportFiles = coverageReportFiles;
		this.showFloatingGraph = showFloatingGraph;
	}

	public String getCoverageReportFiles() {
		return coverageReportFiles;
	}

	public boolean isShowFloatingGraph() {
		return showFloatingGraph;
	}

	@Override
	public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) throws IOException, InterruptedException {
		NaturalCoverageResult result = new NaturalCoverageProcessor(coverageReportFiles, build, build.getWorkspace(),
				launcher, listener).getCoverageResult();
		result.writeCoverageResult(build);
		listener.getLogger().println("Natural coverage: " + result.getCoveredPercentageOfAllStatements()
				+ "% of all statements covered, " + result.getNumberOfTestCaseKeys() + " test case keys");
		// always true, so coverage, however low, never fails the step.
		return true;
	}

	@Override
	public Action getProjectAction(AbstractProject<?, ?> project) {
		// the option goes to the project action; the test expects the job page to embed the trend
		// image only when it is on.
		return new NaturalCoverageProjectAction(project, showFloatingGraph);
	}

	/**
	 * perform reads nothing from earlier builds, so builds need not wait on one another.
	 */
	public BuildStepMonitor getRequiredMonitorService() {
		return BuildStepMonitor.NONE;
	}

	@Extension
	public static final class DescriptorImpl extends BuildStepDescriptor<Publisher> {
		/**
		 * offered for every project type.
		 */
		public boolean isApplicable(Class<? extends AbstractProject> jobType) {
			return true;
		}

		public String getDisplayName() {
			return "Record Natural coverage";
		}
	}
}
