/*
 * Empty public class with no fields, constructors of its own or methods.
 */
package org.sytario.commnpkg;

public class saicommn {
}
