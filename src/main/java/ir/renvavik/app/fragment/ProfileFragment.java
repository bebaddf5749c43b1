package ir.renvavik.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.o;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.ixtero.JsonUtils;
import ir.ixtero.RequestManager;
import ir.renvavik.app.MyApplication;
import ir.renvavik.app.R;
import ir.renvavik.app.model.ErrorResponse;

public class ProfileFragment extends o {
    TextView daysRemainingView;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = j();
        View v = inflater.inflate(R.layout.profile_fragment, container, false);

        daysRemainingView = (TextView) v.findViewById(R.id.profileDaysRemaining);

        return v;
    }

    @Override
    public void t() {
        super.t();
        fetchDaysRemaining();
    }

    @Override
    public void f() {
        super.f();
        RequestManager.getInstance2(j()).addToQueue(ProfileFragment.class);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        com.google.android.gms.a.i tracker = ((MyApplication) j().getApplication()).getTracker(
                MyApplication.TrackerType.APP_TRACKER);
        tracker.a("/profile");
        tracker.a(new com.google.android.gms.a.f.a_2().a());
    }

    private void fetchDaysRemaining() {
        RequestManager.getInstance2(j())
                .newRequest("http://api.music-service.example/service/agent-user/authenticate-by-device/")
                .putParam("deviceId", readDeviceId())
                .setTag(ProfileFragment.class)
                .setSuccessListener(new com.a.b.m.b_2<String>() {
                    @Override
                    public void a(String response) {
                        ErrorResponse errorResponse = JsonUtils.fromJson(response, ErrorResponse.class);
                        daysRemainingView.setText(ProfileFragment.this.a(R.string.daysRemaining, new Object[]{errorResponse.message}));
                    }
                })
                .execute();

    }

    private String readDeviceId() {
        TelephonyManager tm = (TelephonyManager) j().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

}
