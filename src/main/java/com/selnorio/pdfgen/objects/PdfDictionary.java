/*
 * Holds named attributes in a map that rejects null keys and null values. Typed getters return a
 * default when an attribute is missing: false for booleans, -1 for ints and null for strings.
 */
package com.selnorio.pdfgen.objects;

import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.util.HashMap;

public class PdfDictionary extends PdfObject {
    protected HashMap attrs = new HashMap();

    public void setAttribute(String attr, Object value) {
        // Since nulls are rejected, a null from getAttribute always means the attribute is absent.
        if (attr == null || value == null) {
            throw new NullPointerException("Key=[" + attr + "], Value=[" + value + "] - nulls are not allowed.");
        }
        // Setting an existing key replaces its value.
        attrs.put(attr, value);
    }

    public Object getAttribute(String attr) {
        Object o = attrs.get(attr);
        return o;
    }

    public boolean getPrimitiveBooleanAttribute(String attr) {
        // A value that is not a Boolean throws ClassCastException, and a missing one gives false.
        Boolean b = (Boolean) getAttribute(attr);
        if (b != null) {
            return b.booleanValue();
        }
        return false;
    }

    public int getPrimitiveIntegerValue(String attr) {
        Integer o = (Integer) getAttribute(attr);
        if (o != null) {
            return o.intValue();
        }
        // A missing value gives -1, so this cannot tell a missing attribute from one stored as -1.
        return -1;
    }

    public String getStringAttribute(String attr) {
        Object s = getAttribute(attr);
        if (s == null) {
            return null;
        }
        if (s instanceof String) {
            return (String) s;
        }
        // Values that are not strings go through toString, so an Integer 5 is returned as "5".
        return s.toString();
    }

    public void write(PdfGlobalInfo gInfo) {

    }
}
