/*
 * Reads every report file matching a pattern in the workspace and totals coverage into one result
 * object, all from the constructor. Each file holds a 100-byte H0 header, then sections of a
 * 50-byte H1 header and a data block whose length the H1 gives, and the block holds
 * prefix-compressed data records. previousUncompressedRecord is shared state: each record is
 * rebuilt from the one before it, across sections and files, so records must be handled in file
 * order. Valid covered records either set a program's statement total or add to a statement count.
 */
package com.zallador.plugins.NaturalCoverage;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class NaturalCoverageProcessor {
	/**
	 * Filled by processDataRecord while the constructor runs and read through getCoverageResult.
	 */
	private NaturalCoverageResult coverageResult = null;
	//used as reconstruction and default for dr records
	private String previousUncompressedRecord = null; 
	/**
	 * Files that matched the pattern; stays null when there is no workspace.
	 */
	private FilePath[] reportFilePathList = null;
	
	public NaturalCoverageResult getCoverageResult() {
		return coverageResult;
	}
	
	/**
	 * The result must exist before parsing, because processDataRecord writes into it; once the
	 * constructor returns, parsing is finished.
	 */
	public NaturalCoverageProcessor(
			String coverageReportFiles, 
			Run<?, ?> build,  
			FilePath workspace, 
			Launcher launcher, 
			TaskListener listener) throws IOException, InterruptedException {
		// A blank starting record, so that a first record with a start above 1 copies leading
		// blanks.
		previousUncompressedRecord = "                                                                                                    ";
		createReportFileList(coverageReportFiles, workspace);
		coverageResult = new NaturalCoverageResult();
		
		parseReportFiles(build, workspace, launcher, listener);
	}

	private void createReportFileList(String coverageReportFiles,
			FilePath workspace) throws IOException, InterruptedException {
		// With no workspace the list stays null and no files are parsed, leaving an empty result;
		// a failed listing fails the build.
		if (workspace != null) {
			reportFilePathList = workspace.list(coverageReportFiles);
		}
	}

	private void parseReportFiles(
			Run<?, ?> build, 
			FilePath workspace, 
			Launcher launcher, 
			TaskListener listener) {
		if (reportFilePathList != null) {
			for (FilePath reportFilePath: reportFilePathList) {
				parseReportFile(reportFilePath, build, workspace, launcher, listener);
			}
		}
	}

	private void parseReportFile(
			FilePath reportFilePath, 
			Run<?, ?> build, 
			FilePath workspace, 
			Launcher launcher, 
			TaskListener listener) {
		
		// A file that cannot be opened is skipped without notice.
		InputStream inputStream = getInputStream(reportFilePath);
		if (inputStream == null) {
			return;
		}
		
		String dataString = null;

		//the file starts with a 100 byte H0 header
		dataString = readInputStream(inputStream, 100);
		if (dataString == null || dataString.length() < 100){
			closeInputStream(inputStream);
			return;
		}
		
		try {
			NaturalCoverageH0 h0 = new NaturalCoverageH0(dataString);
		
			// The loop ends when a header or data block comes back short, or when an exception
			// leaves it.
			while (h0.is_valid()) {
				//each section starts with a 50 byte H1 header
				dataString = readInputStream(inputStream, 50);
				if (dataString == null || dataString.length() < 50){
					break;
				}
				NaturalCoverageH1 h1 = new NaturalCoverageH1(dataString);
				// An invalid H1 has no data block read, so the next 50 bytes are taken as the next
				// H1.
				if (!h1.is_valid()) {
					continue;
				}
		
				//read all data records in section
				int h1dl = NaturalCoverageUtil.convert2int(h1.get_h1_data_len());
				dataString = readInputStream(inputStream, h1dl);
				if (dataString == null || dataString.length() < h1dl){
					break;
				}
			
				int dataStringIndex = 0;
				// Each record is a 2-char length, a 2-char start, then length chars of data; for
				// example, length 10 and start 5 take 4 chars from the previous record plus 10 new
				// ones.
				while (dataStringIndex < h1dl) {
					//let's extract the two headers for this data record
					int dr_cmp_len = NaturalCoverageUtil.convert2int(dataString.substring(dataStringIndex, dataStringIndex + 2));
					dataStringIndex += 2;
					int dr_cmp_sta = NaturalCoverageUtil.convert2int(dataString.substring(dataStringIndex, dataStringIndex + 2));
					dataStringIndex += 2;
				
					String compressedRecord = dataString.substring(dataStringIndex, dataStringIndex + dr_cmp_len);
					String uncompressedRecord = uncompressDataRecord(dr_cmp_sta, compressedRecord);
					dataStringIndex += dr_cmp_len;
				
					// Updated only after uncompressing, so that the next record builds on this
					// one.
					previousUncompressedRecord = uncompressedRecord;
				
					NaturalCoverageDR dr = new NaturalCoverageDR(uncompressedRecord);
				
					processDataRecord(dr);
				}
			}
		} finally {
			closeInputStream(inputStream);
		}
	}
	
	/**
	 * An IOException is swallowed and gives null.
	 */
	private InputStream getInputStream(FilePath file) {
		InputStream in = null;
		try {
			in = file.read();
		} catch (IOException e) {;}
		return in;
	}
	
	/**
	 * Reads until size bytes arrive or the stream ends, so the string can be short; no bytes read,
	 * or an IOException before any bytes, gives null.
	 */
	private String readInputStream(InputStream in, final int size) {
		String rc = null;
		byte[] buffer = new byte[size];
		int bufferOffset = 0;
		int bytesRead = 0;
		
		if (in != null) {
			try {
				do {
					if ( ( bytesRead = in.read(buffer, bufferOffset, buffer.length - bufferOffset)) == -1) {
						break;
					}
					bufferOffset += bytesRead;
				} while (bufferOffset < buffer.length);
			} catch (IOException e) {
				bytesRead = -1;
			}
			if (bufferOffset > 0) {
				try {
					// The length is counted in chars, which matches the byte count only for
					// single-byte UTF-8 text.
					rc = new String(buffer, 0, bufferOffset, "UTF-8");
				} catch (UnsupportedEncodingException e) {;}
			}
		}
		
		return rc;
	}
	
	private void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {;}
		}
	}
	
	/**
	 * Only valid covered records count: a program record with a non-negative statement count sets
	 * that key's total, and an NS record increments the count under both keys.
	 */
	private void processDataRecord(NaturalCoverageDR dataRecord) {
		if (dataRecord != null && dataRecord.is_valid()) {
			String key = dataRecord.generateKey();
			if (dataRecord.isCovered()) {
				if (dataRecord.isPIofProgramRecord()) {
					int numberOfStatements = dataRecord.getNumberOfStatements();
					if (numberOfStatements >= 0) {
						coverageResult.setTotalNumberOfStatements(key, numberOfStatements);
					}
				} else if (dataRecord.isNS()) {
					String key2 = dataRecord.generateKey2();
					coverageResult.incrementStatements(key, key2);
				}
			}
		}
	}
	
	/**
	 * A start of 1 or less copies nothing from the previous record; for example, start 5 with data
	 * "ABC" gives the first 4 previous chars plus "ABC", 7 chars, then 70 zeros for a total of 77.
	 */
	private String uncompressDataRecord(int start, final String data) {
		StringBuilder sb = new StringBuilder();
		
		if (start > 1) {
			sb.append(previousUncompressedRecord.substring(0, start-1));
		}
		
		sb.append(data);
		
		//pad to the longer of the two data record lengths
		while (sb.length() < Math.max(66, 77)) {
			sb.append("0");
		}
		
		return sb.toString();
	}
}
