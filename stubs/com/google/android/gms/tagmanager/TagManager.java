// Stand-in for Google Tag Manager (Tag Manager is not served): one per process with one
// DataLayer; loadContainerPreferNonDefault has no network here, so it loads the default container
// from the app's raw resource and hands back a holder whose status says whether that worked.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {
    private static TagManager sInstance;
    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();

    private TagManager(Context context) {
        mContext = context;
    }

    /** One per application (a host that makes a new application, as a test run does, gets a new one). */
    public static synchronized TagManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new TagManager(app);
        }
        return sInstance;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    /**
     * The container id is ignored in this stub, while Tag Manager uses it to fetch that
     * container's published version from the network.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Holder holder = new Holder(mContext.getResources(), defaultContainerResourceId);
        holder.load();
        return new Ready<ContainerHolder>(holder);
    }

    /** Reads {"version": "..."} from the raw resource; null if it cannot. */
    static Container readContainer(Resources resources, int resourceId) {
        try (InputStream in = resources.openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new Container(new JSONObject(out.toString("UTF-8")).getString("version"));
        } catch (Exception e) {
            return null;
        }
    }

    private static class Holder implements ContainerHolder {
        private final Resources mResources;
        private final int mResourceId;
        private Container mContainer;
        private Status mStatus;
        private ContainerAvailableListener mListener;

        Holder(Resources resources, int resourceId) {
            mResources = resources;
            mResourceId = resourceId;
        }

        boolean load() {
            Container container = readContainer(mResources, mResourceId);
            if (container == null) {
                mStatus = Status.RESULT_INTERNAL_ERROR;
                return false;
            }
            mContainer = container;
            mStatus = Status.RESULT_SUCCESS;
            return true;
        }

        @Override
        public synchronized Container getContainer() {
            return mContainer;
        }

        @Override
        public synchronized void refresh() {
            // Re-reads the same raw resource at once and calls the listener on the caller's
            // thread, unlike Tag Manager, whose refresh asks the network for a newer container, so
            // the listener here only ever gets the default container's version again.
            if (load() && mListener != null) {
                mListener.onContainerAvailable(this, mContainer.getVersion());
            }
        }

        @Override
        public synchronized void setContainerAvailableListener(ContainerAvailableListener listener) {
            mListener = listener;
        }

        @Override
        public synchronized Status getStatus() {
            return mStatus;
        }
    }

    /** A result that is already there: callbacks run at once, on the caller's thread. */
    private static class Ready<R extends Result> extends PendingResult<R> {
        private final R mResult;
        private boolean mCanceled;

        Ready(R result) {
            mResult = result;
        }

        @Override
        public R await() {
            return mResult;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return mResult;
        }

        @Override
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            if (!mCanceled) {
                callback.onResult(mResult);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
