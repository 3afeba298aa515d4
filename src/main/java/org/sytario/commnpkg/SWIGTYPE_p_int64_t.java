package org.sytario.commnpkg;

/**
 * Opaque native address of an int64 value, as SWIG passes pointers it has no proxy for.
 */
public class SWIGTYPE_p_int64_t {
    private final long swigCPtr;

    protected SWIGTYPE_p_int64_t(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_int64_t() {
        swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_int64_t obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
