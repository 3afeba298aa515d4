package com.pgyersdk.i.a;

/**
 * Accessor names do not match field names: a() and a(String) use c, b() uses b, c() uses d, d()
 * uses a.
 */
public class a_2{
	private String a;
	private String b;
	private String c;
	private String d;
	private boolean e;

	public String a() {
		return this.c;
	}
	public void a(final String val) {
		this.c=val;
	}
	public void a(final boolean val) {
		this.e=val;
	}
	public String b() {
		return this.b;
	}
	public void b(final String val) {
		this.b=val;
	}
	public String c() {
		return this.d;
	}
	public void c(final String val) {
		this.d=val;
	}
	public String d() {
		return this.a;
	}
	public void d(final String val) {
		this.a=val;
	}
	public boolean e() {
		return this.e;
	}

}
