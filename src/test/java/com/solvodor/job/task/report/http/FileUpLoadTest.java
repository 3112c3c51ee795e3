package com.solvodor.job.task.report.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** W2：FileUpLoad 如容器那样以 multipart 请求调用 */
public class FileUpLoadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Request attributes set by the servlet, for example "msg" and "files".
	 */
	private final Map<String, Object> attrs = new HashMap<String, Object>();
	/**
	 * Gets the dispatcher path followed by "forward" once forward runs, giving "/upload.jsp
	 * forward".
	 */
	private final StringBuilder forwarded = new StringBuilder();

	private void upload(File root, String... nameAndContent) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < nameAndContent.length; i += 2) {
			// Field names use the pair index i, so two files become file0 and file2; only the
			// filename part matters to the assertions.
			body.append("--BND\r\nContent-Disposition: form-data; name=\"file").append(i).append("\"; filename=\"")
					.append(nameAndContent[i]).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.append(nameAndContent[i + 1]).append("\r\n");
		}
		// The closing boundary "--BND--" ends the multipart body that the content type declares
		// with boundary=BND.
		body.append("--BND--\r\n");
		Map<String, Object> answers = Doubles.map("setAttribute", new Doubles.Call() {
			public Object call(Object[] args) {
				return attrs.put((String) args[0], args[1]);
			}
		}, "getRequestDispatcher", new Doubles.Call() {
			public Object call(Object[] args) {
				forwarded.append(args[0]).append(' ');
				// forward returns the builder itself; the proxy hands that back from a void method
				// and the value is ignored.
				return Doubles.of(RequestDispatcher.class, Doubles.map("forward", new Doubles.Call() {
					public Object call(Object[] args) {
						return forwarded.append("forward");
					}
				}));
			}
		});
		// The session root is the temporary web folder, so getRealPath resolves reports/ inside
		// it.
		new FileUpLoad().doPost(Doubles.request(Doubles.session(root.getPath(), new HashMap<String, Object>()), new HashMap<String, String>(),
				"multipart/form-data; boundary=BND", body.toString().getBytes("UTF-8"), answers),
				Doubles.response(new StringWriter(), new ByteArrayOutputStream(), new HashMap<String, Object>()));
	}

	@Test
	public void uploadsDesignsIntoReportFolderAndForwardsToPage() throws Exception {
		File root = tmp.newFolder("web");
		upload(root, "a.rptdesign", "<report a/>", "b.rptdesign", "<report b/>");
		assertEquals("<report a/>", FileUtils.readFileToString(new File(root, "reports/a.rptdesign"), "UTF-8"));
		assertEquals("<report b/>", FileUtils.readFileToString(new File(root, "reports/b.rptdesign"), "UTF-8"));
		assertEquals("/upload.jsp forward", forwarded.toString());
		assertTrue(attrs.get("msg").toString(), attrs.get("msg").toString().contains("共 2 个文件，成功 2 个，失败 0 个。"));
	}

	@Test
	public void failedWriteCountsOnlyAsFailed() throws Exception {
		File root = tmp.newFolder("web");
		// A directory already at the target path makes writing a.rptdesign fail.
		new File(root, "reports/a.rptdesign").mkdirs();
		upload(root, "a.rptdesign", "<report a/>");
		String msg = attrs.get("msg").toString();
		assertTrue(msg, msg.startsWith("<p>文件 a.rptdesign 保存失败："));
		assertTrue(msg, msg.contains("共 1 个文件，成功 0 个，失败 1 个。"));
		// A failed file is counted in msg but not listed in "files".
		assertEquals(0, ((List<?>) attrs.get("files")).size());
	}
}
