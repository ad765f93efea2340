/*
 * Holds one lazily opened default Realm instance and one CompositeDisposable for subclasses to
 * share. getRealm opens or reopens the instance on demand, closeRealm closes it, and finalization
 * clears the disposables and then closes the Realm.
 */
package de.norrebex.joinr.realm;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

public class RealmHelper {

    private Realm mRealm;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!mCompositeDisposable.isDisposed())
                mCompositeDisposable.clear();
        } catch (Exception e) {
        }
        // Runs after the try block whatever clear throws, so the Realm is still closed during
        // finalization.
        closeRealm();
        super.finalize();
    }

    /*******************************************************************
     * getRealm()
     *******************************************************************/

    public Realm getRealm() {
        // A closed instance is replaced, so getRealm can be used again after closeRealm.
        if (mRealm == null || mRealm.isClosed()) {
            mRealm = Realm.getDefaultInstance();
        }
        return mRealm;
    }

    /*******************************************************************
     * closeRealm()
     *******************************************************************/

    protected void closeRealm() {
        try {
            if (mRealm != null && !mRealm.isClosed())
                mRealm.close();
        } catch (Exception ignore) {
        }
    }

    protected CompositeDisposable getDisposable() {
        return mCompositeDisposable;
    }
}
