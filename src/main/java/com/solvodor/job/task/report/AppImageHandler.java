/*
 * Collects each image that the BIRT HTML server image handler emits into a map keyed by file name.
 * createUniqueFileName remembers the last name it produced in tmpFile. After delegating,
 * handleImage stores its entry under that name: an empty string in download mode, otherwise the
 * image bytes.
 */
package com.solvodor.job.task.report;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IImage;

public class AppImageHandler extends HTMLServerImageHandler {
	private Map images = new HashMap();

	private String tmpFile;

	private boolean download;

	protected String createUniqueFileName(String imageDirectory, String prefix,
			String extension) {
		String rst = super.createUniqueFileName(imageDirectory, prefix,
				extension);
		// This field is shared with handleImage, so name generation and image handling for
		// different images must not interleave across threads.
		tmpFile = rst;
		return rst;
	}

	protected String handleImage(IImage image, Object context, String prefix,
			boolean needMap) {
		String rst = super.handleImage(image, context, prefix, needMap);
		if (download) {
			images.put(tmpFile, "");
		} else {
			images.put(tmpFile, image.getImageData());
		}
		return rst;
	}

	public Map getImages() {
		return images;
	}

	public void setImages(Map images) {
		this.images = images;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

}
