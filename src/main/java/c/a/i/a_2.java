package c.a.i;

import c.a.d.j.d_2;
import c.a.k;

import g.a.c_2;

public abstract class a_2<T> implements k<T> {

    c_2 a;

    /**
     * Does nothing until a subscription has been stored in a.
     */
    protected final void a(long n) {
        c_2 s = a;
        if (s != null) {
            s.a(n);
        }
    }

    @Override
    public final void a(c_2 s) {
        if (d_2.a(a, s, this.getClass())) {
            a = s;
            b();
        }
    }

    /**
     * Requests Long.MAX_VALUE unless a subclass overrides this.
     */
    protected void b() {
        // 默认有MAX_VALUE的请求量
        a(Long.MAX_VALUE);
    }
}
