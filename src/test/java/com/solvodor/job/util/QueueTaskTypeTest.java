package com.solvodor.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import oracle.sql.CHAR;
import oracle.sql.NUMBER;

import org.junit.Test;

/** C18: the AQ payload (NUMERIC, VARCHAR, VARCHAR) built and read through its MutableStruct, no database. */
public class QueueTaskTypeTest {

	@Test
	public void nameAndTextUseTheVarcharAttributes() throws Exception {
		// the attributes that toDatum hands to the STRUCT: nothing in the NUMERIC slot
		Object[] datums = new QueueTaskType("job1", "run it").struct.getOracleAttributes();
		assertNull(datums[0]);
		assertEquals("job1", ((CHAR) datums[1]).stringValue());
		assertEquals("run it", ((CHAR) datums[2]).stringValue());

		// a payload as read from the queue: number, name, text
		QueueTaskType read = new QueueTaskType();
		read.struct.setOracleAttribute(0, new NUMBER(7));
		read.struct.setOracleAttribute(1, new CHAR("job2", null));
		read.struct.setOracleAttribute(2, new CHAR("text2", null));
		assertEquals("job2", read.getName());
		assertEquals("text2", read.getText());
	}
}
