/*
 * Maps the Oracle object type AQZQL.Q_MESS_TYPE to Java through ORAData, with a MutableStruct
 * holding three attributes typed by sqlType: one numeric, then two VARCHARs. The shared
 * QUEUEMESSTYPE_TYPE instance serves as the factory that turns STRUCT datums read from the
 * database into new instances. toDatum turns an instance back into a STRUCT for a given
 * connection.
 */
package com.solvodor.job.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class QueueTaskType implements ORAData, ORADataFactory
{
  
  public static final String SQLNAME = "AQZQL.Q_MESS_TYPE";
  public static final int SQLTYPECODE = Types.STRUCT;
  protected MutableStruct struct;
  /**
   * Attribute order of the SQL type. Index 0 is the numeric attribute, and indices 1 and 2 back
   * name and text.
   */
  public static  int[] sqlType = {Types.NUMERIC, Types.VARCHAR, Types.VARCHAR };
  ORADataFactory [] factory = new ORADataFactory[3];
  public static final QueueTaskType QUEUEMESSTYPE_TYPE = new QueueTaskType();

  public static ORADataFactory getORADataFactory()
  { return QUEUEMESSTYPE_TYPE; }

  protected void initstruct(boolean init)
  { if(init) struct = new MutableStruct(new Object[3], sqlType, factory);
  }

  public QueueTaskType()
  { initstruct(true);
  }

  public QueueTaskType(String name,String text)throws SQLException
  { initstruct(true);
    setName(name);
    setText(text);
  }

  public Datum toDatum(Connection c) throws SQLException
  { return struct.toDatum(c, SQLNAME);
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); 
  }

  /**
   * A null datum maps to null. Otherwise the STRUCT is wrapped in a new instance when none is
   * passed.
   */
  protected ORAData create(QueueTaskType o, Datum d, int typeCode) throws SQLException
  { if(d == null) return null;
    if(o == null) o = new QueueTaskType();
    o.struct = new MutableStruct((STRUCT)d, sqlType, factory);
    return o;
  }

  public String getName() throws SQLException
  { return (String)struct.getAttribute(1);
  }

  public void setName(String name) throws SQLException
  {struct.setAttribute(1, name);
  }

  public String getText() throws SQLException
  { return (String)struct.getAttribute(2);
  }

  public void setText(String text) throws SQLException
  {struct.setAttribute(2, text);
  }

 
}
