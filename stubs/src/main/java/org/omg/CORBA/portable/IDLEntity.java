// Stand-in for the CORBA marker interface (org.omg.CORBA.portable.IDLEntity) that Java 11 dropped; com.eaio.uuid.UUID
// implements it, so the UUIDs that change data capture hands out need it to load.
package org.omg.CORBA.portable;

public interface IDLEntity extends java.io.Serializable {
}
