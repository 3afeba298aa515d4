package org.sytario.commnpkg;

/**
 * Opaque native address of an int64 value, as SWIG passes pointers it has no proxy for.
 */
public class SWIGTYPE_p_int64_t {
    private long swigCPtr;

    protected static long getCPtr(SWIGTYPE_p_int64_t obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
