/*
 * Shared scheduler transformers: upstream work subscribes on the io scheduler and results are
 * delivered on the Android main thread. Each getter returns one raw instance cast to the caller's
 * type, so nothing is allocated per use. Apply them through compose().
 */
package de.norrebex.joinr.utils;

import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtil {

    private static final ObservableTransformer schedulersTransformer = observable -> observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        // The unchecked cast holds because the transformer passes items through unchanged.
        return (ObservableTransformer<T, T>) schedulersTransformer;
    }

    private static final FlowableTransformer schedulersTransformer2 = observable -> observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    public static <T> FlowableTransformer<T, T> applySchedulers2() {
        return (FlowableTransformer<T, T>) schedulersTransformer2;
    }

}
