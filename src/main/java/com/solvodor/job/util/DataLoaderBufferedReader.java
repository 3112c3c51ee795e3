/*
 * Extends BufferedReader to read text up to any delimiter string, so records can end in a
 * multi-character separator instead of only a line break.
 */
package com.solvodor.job.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/* 类名:DataLoaderBufferedReader
 * 功能描述:解析任意分隔符的数据内容
 */
public class DataLoaderBufferedReader extends BufferedReader {

	public DataLoaderBufferedReader(Reader in) {
		super(in);
	}

public DataLoaderBufferedReader(Reader in, int size) {
        super(in, size);
    }

	/**
	 * 读到delimeter为止 功能描述： <功能描述> readUnitlDelimeter
	 * 
	 * @param delimeter
	 *            分隔字符串 eg:\r\n,\r,\n
	 * @return String
	 * @throws IOException 
	 */
public String readUnitlDelimeter(String delimeter) throws IOException {
        // For any of the three line-break delimiters, readLine is used, and it ends a record at
        // any of \r, \n or \r\n.
        if("\r\n".equals(delimeter)){
            return readLine();
        }else if("\n".equals(delimeter)){
                return readLine();
        }else if("\r".equals(delimeter)){
                return readLine();
        }
		// Otherwise each char read is appended to s, including -1 cast to char at end of input,
		// and a matched delimiter is cut off the end. With "||" and input "ab||cd", the first call
		// returns "ab". The second call returns "cd", the text before the appended end char. A
		// third call returns null.
		StringBuffer s = new StringBuffer();
		char[] d = new char[delimeter.length()];
		delimeter.getChars(0, delimeter.length(), d, 0);
		// 初始化参数
		int c = this.read();
		s.append((char)c);
		boolean match = true;
		boolean nullFlag = true; // 结束标志
		while (true) {
			if(c == -1){// 提前结束
				if(nullFlag){// 
					return null;
				}else{
					// 去掉读到结尾时追加的结束字符
					return s.substring(0, s.indexOf(String.valueOf((char) -1)));
				}
			}
			match = true;
			if (c == d[0]) {// 匹配首字符
				for (int i = 1; i < d.length; i++) {
					c = this.read();
					s.append((char)c);
					int dt = d[i];
					if (c != dt) {// 不匹配
						match = false;
						break;
					}
				}
				// 匹配成功
				if (match) {
					return s.substring(0, s.length() - d.length);
				}
			}
			// 只有以下情况会导致while
			// 1.匹配失败
			// 2.未开始匹配
			c = this.read();
			s.append((char)c);
			nullFlag = false;
		}
	}
        
}
