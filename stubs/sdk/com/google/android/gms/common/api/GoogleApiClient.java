/*
 * Stand-in for Google Play services' client. It keeps the options it was built with; like the real
 * one, an activity can auto-manage only one client at a time.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
    private static final Set<FragmentActivity> autoManaged = new HashSet<>();
    private final Map<Api<?>, Object> apis;

    private GoogleApiClient(Map<Api<?>, Object> apis) {
        this.apis = apis;
    }

    /** The options the client was built with for api, or null. */
    public Object getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    public void stopAutoManage(FragmentActivity activity) {
        autoManaged.remove(activity);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private FragmentActivity managingActivity;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            if (managingActivity != null && !autoManaged.add(managingActivity)) {
                throw new IllegalStateException("Already managing a GoogleApiClient for this activity");
            }
            return new GoogleApiClient(apis);
        }
    }
}
