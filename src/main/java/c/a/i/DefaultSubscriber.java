/*
 * Base Reactive Streams subscriber that stores its upstream subscription and starts the flow
 * through onStart; subclasses supply onNext, onError and onComplete.
 */
package c.a.i;

import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.util.EndConsumerHelper;

import org.reactivestreams.Subscription;

public abstract class DefaultSubscriber<T> implements FlowableSubscriber<T> {

    Subscription upstream;

    /**
     * Does nothing until a subscription has been stored in upstream.
     */
    protected final void request(long n) {
        Subscription s = upstream;
        if (s != null) {
            s.request(n);
        }
    }

    @Override
    public final void onSubscribe(Subscription s) {
        // onStart runs only after the helper accepts s and it is stored, so any request made there
        // reaches the subscription.
        if (EndConsumerHelper.validate(upstream, s, this.getClass())) {
            upstream = s;
            onStart();
        }
    }

    /**
     * A subclass that overrides onStart without calling request gets no items until it requests
     * them itself.
     */
    protected void onStart() {
        // 默认有MAX_VALUE的请求量
        request(Long.MAX_VALUE);
    }
}
