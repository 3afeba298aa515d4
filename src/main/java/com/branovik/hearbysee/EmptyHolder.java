/*
 * Declares a package-private class with no fields or methods.
 */
package com.branovik.hearbysee;

class EmptyHolder {
}
