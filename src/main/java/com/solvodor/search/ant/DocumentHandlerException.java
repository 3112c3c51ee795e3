/*
 * Checked exception carrying only a cause; it adds no message or fields of its own.
 */
package com.solvodor.search.ant;

/**
 * 文档处理器读取文件失败时抛出
 */
public class DocumentHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentHandlerException(Throwable cause) {
		super(cause);
	}
}
