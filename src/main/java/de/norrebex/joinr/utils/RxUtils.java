/*
 * Provides scheduler transformers for Observable, Flowable, Single and Completable. Each one
 * subscribes upstream on the io scheduler and delivers downstream on the Android main thread.
 * Operators placed after compose() therefore run on the main thread. The Observable and Flowable
 * transformers behave the same as RxUtil's.
 */
package de.norrebex.joinr.utils;

import io.reactivex.CompletableTransformer;
import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    private static final ObservableTransformer schedulersTransformer = observable -> observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        // A single shared instance serves every element type; the cast is sound because items pass
        // through untouched.
        return (ObservableTransformer<T, T>) schedulersTransformer;
    }

    private static final FlowableTransformer schedulersTransformer2 = flowable -> flowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    public static <T> FlowableTransformer<T, T> applySchedulers2() {
        return (FlowableTransformer<T, T>) schedulersTransformer2;
    }

    private static final SingleTransformer schedulersTransformer3 = single -> single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    public static <T> SingleTransformer<T, T> applySchedulers3() {
        return (SingleTransformer<T, T>) schedulersTransformer3;
    }

    private static final CompletableTransformer schedulersTransformer4 = completable -> completable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    public static <T> CompletableTransformer applySchedulers4() {
        // Completable emits no items, so no element-type cast is needed and the raw transformer is
        // returned directly.
        return schedulersTransformer4;
    }

}
