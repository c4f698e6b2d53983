/*
 * Builds report text in code and checks parsing, recording and the pages. section prefixes records
 * with a 50 char H1 header that carries their length. testParsing calls NaturalCoverageProcessor
 * directly, with a null build, launcher and listener. The other tests run it through the publisher
 * in freestyle jobs.
 */
package com.zallador.plugins.NaturalCoverage;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Result;

import java.io.File;
import java.io.IOException;

import org.jvnet.hudson.test.HudsonTestCase;
import org.jvnet.hudson.test.TestBuilder;

public class NaturalCoverageTest extends HudsonTestCase {
	static final String H0 = String.format("H0%98s", "");
	//PI LIB1/PROG1 of 4 statements; NS lines 10, 15 (compressed) and 15 again
	static final String REPORT = H0 + section(dr("PIYLIB1    PROG1   00004") + dr("NSYLIB1    PROG1   00010") + "01245" + "0025");

	static String dr(String data) {
		// e.g. a 24 char record becomes "2400" followed by the record.
		return String.format("%02d00%s", data.length(), data);
	}

	static String section(String records) {
		// for REPORT, two 28 char records plus 9 compressed chars give "H100000065" and then 40
		// spaces.
		return String.format("H1%08d%40s", records.length(), "") + records;
	}

	public void testParsing() throws Exception {
		FilePath dir = new FilePath(createTmpDir());
		// a.cov puts an H1 with a non-numeric length before REPORT's own section, and that section
		// must still count.
		dir.child("a.cov").write(H0 + String.format("H1xxxxxxxx%40s", "") + REPORT.substring(100), "UTF-8");
		dir.child("b.cov").write(H0 + section(dr("PIYLIB2    PROG3   00004") + dr("NSYLIB2    PROG3   00001")
				+ dr("PINLIB2    PROG4   00100") + dr("XXYLIB2    PROG5   00100")), "UTF-8");
		dir.child("c.cov").write("X0" + H0.substring(2) + section(dr("PIYLIB3    PROG6   00100")), "UTF-8");
		NaturalCoverageResult result = new NaturalCoverageProcessor("*.cov", null, dir, null, null).getCoverageResult();
		// 3 of 8: PROG1 covers 2 of 4 and PROG3 covers 1 of 4; PROG4's N flag, the XX record and
		// c.cov's X0 header add no statements and no keys.
		assertEquals(37.5, result.getCoveredPercentageOfAllStatements(), 0.001);
		assertEquals(2, result.getNumberOfTestCaseKeys());

		// when no file matches, the zero total gives 0 rather than a division error.
		result = new NaturalCoverageProcessor("none/*.cov", null, dir, null, null).getCoverageResult();
		assertEquals(0.0, result.getCoveredPercentageOfAllStatements());
		assertEquals(0, result.getNumberOfTestCaseKeys());

		//a malformed record length fails, and the report file is closed
		dir.child("d.cov").write(H0 + section("xx00"), "UTF-8");
		try {
			new NaturalCoverageProcessor("d.cov", null, dir, null, null);
			fail();
		} catch (StringIndexOutOfBoundsException e) {
			// on Linux, /proc/self/fd lists this process's open descriptors, and none may still
			// resolve to d.cov.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().endsWith("d.cov"));
		}
	}

	TestBuilder writeReport = new TestBuilder() {
		public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) throws InterruptedException, IOException {
			build.getWorkspace().child("reports/r.cov").write(REPORT, "UTF-8");
			return true;
		}
	};

	FreeStyleProject project(String pattern, boolean showFloatingGraph) throws Exception {
		FreeStyleProject p = createFreeStyleProject();
		p.getPublishersList().add(new NaturalCoveragePublisher(pattern, showFloatingGraph));
		return p;
	}

	public void testRecording() throws Exception {
		FreeStyleProject p = project("reports/*.cov", false);
		p.getBuildersList().add(writeReport);
		FreeStyleBuild b = buildAndAssertSuccess(p);
		assertEquals(50.0, NaturalCoverageResult.readCoverageResult(b, null).getCoveredPercentageOfAllStatements());
		// a stored file of another shape can't be read back as a result, so null is expected.
		new FilePath(new File(b.getRootDir(), "naturalCoverage.xml")).write("<x/>", "UTF-8");
		assertNull(NaturalCoverageResult.readCoverageResult(b, null));
		// a job whose pattern matches nothing still succeeds and stores a 0% result.
		b = buildAndAssertSuccess(project("none/*.cov", false));
		assertEquals(0.0, NaturalCoverageResult.readCoverageResult(b, null).getCoveredPercentageOfAllStatements());
		//a pattern the workspace can't list fails the build
		assertBuildStatus(Result.FAILURE, project("/reports/*.cov", false).scheduleBuild2(0).get());
	}

	//the configure form keeps the pattern and the option, and its submit adds the action
	public void testConfigurationAndPages() throws Exception {
		// configRoundtrip submits the configure page and recreates the publisher from the form.
		FreeStyleProject p = configRoundtrip(project("reports/*.cov", true));
		NaturalCoveragePublisher publisher = p.getPublishersList().get(NaturalCoveragePublisher.class);
		assertEquals("reports/*.cov", publisher.getCoverageReportFiles());
		assertTrue(publisher.isShowFloatingGraph());
		p.getBuildersList().add(writeReport);
		buildAndAssertSuccess(p);
		buildAndAssertSuccess(p);
		WebClient wc = new WebClient();
		assertTrue(wc.getPage(p, "coverageProjectResult/").asXml().contains("projectGraph/png"));
		wc.goTo(p.getUrl() + "coverageProjectResult/projectGraph/png", "image/png");
		// with the option on, the job page embeds the trend image; a job saved with it off shows
		// none.
		assertTrue(wc.getPage(p).asXml().contains("coverageProjectResult/trendGraph/png"));
		assertFalse(wc.getPage(configRoundtrip(project("reports/*.cov", false))).asXml().contains("trendGraph/png"));
	}
}
