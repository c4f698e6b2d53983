/*
 * Draws a Jenkins Graph from a category dataset. createGraph builds a vertical stacked bar chart
 * with a legend, with builds along the domain and percent on a range fixed to 0-100. Series 0 is
 * painted blue and series 1 red. Only series 0 bars carry a label: the test case count stored for
 * that bar's build column.
 */
package com.zallador.plugins.NaturalCoverage;

import hudson.util.ColorPalette;
import hudson.util.Graph;
import hudson.util.NoOverlapCategoryAxis;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * Covered and not covered percentages stacked per build, labelled with the build's test case count.
 */
public class NaturalCoverageProjectGraph extends Graph {
	private CategoryDataset dataset;

	//the small trend graph of a job's main page
	public NaturalCoverageProjectGraph(CategoryDataset dataset) {
		this(dataset, false);
	}

	//large: the graph of the action's own page
	public NaturalCoverageProjectGraph(CategoryDataset dataset, boolean large) {
		// the current time becomes the graph's timestamp; the image is 800x400 pixels when large,
		// 500x200 otherwise.
		super(System.currentTimeMillis(), large ? 800 : 500, large ? 400 : 200);
		this.dataset = dataset;
	}

	protected JFreeChart createGraph() {
		JFreeChart chart = ChartFactory.createStackedBarChart(null, "build", "%", dataset,
				PlotOrientation.VERTICAL, true, false, false);
		chart.setBackgroundPaint(Color.WHITE);
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setDomainAxis(new NoOverlapCategoryAxis("build"));
		plot.getRangeAxis().setRange(0, 100);
		CategoryItemRenderer renderer = plot.getRenderer();
		renderer.setSeriesPaint(0, ColorPalette.BLUE);
		renderer.setSeriesPaint(1, ColorPalette.RED);
		renderer.setBaseItemLabelsVisible(true);
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator() {
			public String generateLabel(CategoryDataset data, int row, int column) {
				// the casts need a NaturalCoverageCatagoryDataset with String column keys, and any
				// other dataset throws ClassCastException here; returning null leaves the row 1
				// bars unlabelled.
				return row == 0 ? ((NaturalCoverageCatagoryDataset) data).getTestCaseCount((String) data.getColumnKey(column)) : null;
			}
		});
		return chart;
	}
}
