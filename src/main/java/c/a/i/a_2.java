package c.a.i;

import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.util.EndConsumerHelper;

import org.reactivestreams.Subscription;

public abstract class a_2<T> implements FlowableSubscriber<T> {

    Subscription a;

    /**
     * Does nothing until a subscription has been stored in a.
     */
    protected final void a(long n) {
        Subscription s = a;
        if (s != null) {
            s.request(n);
        }
    }

    @Override
    public final void onSubscribe(Subscription s) {
        if (EndConsumerHelper.validate(a, s, this.getClass())) {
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
