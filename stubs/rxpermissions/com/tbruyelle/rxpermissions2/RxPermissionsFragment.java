// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): the headless fragment that asks the platform and receives its answer.
package com.tbruyelle.rxpermissions2;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.subjects.ReplaySubject;

public class RxPermissionsFragment extends Fragment {

    private static final int REQUEST_CODE = 42;

    private final Map<String, ReplaySubject<Permission>> subjects = new HashMap<>();

    public RxPermissionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    ReplaySubject<Permission> subjectFor(String permission) {
        ReplaySubject<Permission> subject = subjects.get(permission);
        if (subject == null) {
            subject = ReplaySubject.create();
            subjects.put(permission, subject);
        }
        return subject;
    }

    boolean isPending(String permission) {
        return subjects.containsKey(permission);
    }

    void request(String[] permissions) {
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        FragmentActivity activity = getActivity();
        for (int i = 0; i < permissions.length; i++) {
            ReplaySubject<Permission> subject = subjects.remove(permissions[i]);
            if (subject == null) continue;
            boolean granted = i < grantResults.length && grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            boolean rationale = activity != null
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            subject.onNext(new Permission(permissions[i], granted, rationale));
            subject.onComplete();
        }
    }
}
