/*
 * Stand-in for je-analysis jeasy.analysis.MMAnalyzer (Chinese word segmenter, not on Maven Central).
 * Only what the project calls: new MMAnalyzer() and the Analyzer API. The segmenting is handed on to
 * lucene-smartcn 2.9.4 (SmartChineseAnalyzer with its stop words), whose tokenStream is a StopFilter.
 */
package jeasy.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;

public class MMAnalyzer extends Analyzer {

	private final Analyzer segmenter = new SmartChineseAnalyzer(true);

	public TokenStream tokenStream(String fieldName, Reader reader) {
		return segmenter.tokenStream(fieldName, reader);
	}
}
