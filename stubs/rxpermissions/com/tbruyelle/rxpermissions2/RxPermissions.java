// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks the platform for permissions and emits its answers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * One Permission per name, in the given order. Granted ones are answered at once; the others
     * are asked of the user in one platform request and answered when it returns. Subscribe on the
     * main thread.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(new Callable<ObservableSource<Permission>>() {
            @Override
            public ObservableSource<Permission> call() {
                return request(permissions);
            }
        });
    }

    private Observable<Permission> request(String[] permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> toAsk = new ArrayList<>();
        RxPermissionsFragment fragment = null;
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(name, true, false)));
                continue;
            }
            if (fragment == null) fragment = fragment();
            if (fragment == null) {
                // no way to ask (the activity is going away): report the current denial
                answers.add(Observable.just(new Permission(name, false,
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, name))));
                continue;
            }
            if (!fragment.isPending(name)) toAsk.add(name);
            answers.add(fragment.subjectFor(name));
        }
        if (!toAsk.isEmpty()) {
            fragment.request(toAsk.toArray(new String[0]));
        }
        return Observable.concat(answers);
    }

    private RxPermissionsFragment fragment() {
        if (activity.isFinishing()) return null;
        FragmentManager fm = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
