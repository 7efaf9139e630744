package com.taldavo.carpooling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.android.gcm.GCMRegistrar;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.Driver.ViewSelectedRoute;
import com.taldavo.carpooling.user.UserProfileActivity;
import com.taldavo.model.Response1;
import com.taldavo.model.Search;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class TmpHomesSmokeTest {
	static { Backend.shared(); }

	@Test
	public void models() {
		String j = "{\"status\":\"OK\",\"routes\":[{\"summary\":\"S\",\"bounds\":{},\"legs\":[{\"distance\":{\"text\":\"1 km\",\"value\":12345},\"duration\":{\"text\":\"2 mins\",\"value\":1},\"start_address\":\"a\",\"end_address\":\"b\",\"end_location\":{\"lat\":1.5,\"lng\":2.5},\"steps\":[{\"start_location\":{\"lat\":1,\"lng\":2},\"end_location\":{\"lat\":3,\"lng\":4},\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]}]}]}";
		Response1 r = new Gson().fromJson(j, Response1.class);
		assertEquals("OK", r.getStatus());
		assertEquals("12345", "" + r.getRoutes().get(0).getLegs().get(0).getDistance().getValue());
		assertEquals(2.5, r.getRoutes().get(0).getLegs().get(0).getEnd_location().getLng().doubleValue(), 0);
		Search s = new Gson().fromJson("{\"predictions\":[{\"description\":\"X\"}]}", Search.class);
		assertEquals("X", s.getPredictions().get(0).getDescription());
		GetRouteinformationTask.response1 = r;
		ShowDriverRoutesActivity a = Robolectric.buildActivity(ShowDriverRoutesActivity.class,
				new android.content.Intent().putExtra("googleid", 0)).setup().get();
		assertNotNull(a.getSupportFragmentManager().getFragments().get(0));
	}

	@Test
	public void app() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationController);
		assertSame(ApplicationController.getInstance().getRequestQueue(), ApplicationController.getInstance().getRequestQueue());
		assertNotNull(ApplicationController.getImageLoader());
	}

	@Test
	public void alerts() throws Exception {
		new AlertDialogManager().showAlertDialog(RuntimeEnvironment.getApplication(), "t", "msg1", false);
		assertEquals("msg1", ShadowToast.getTextOfLatestToast());
		Activity act = Robolectric.buildActivity(GCMActivity.class).setup().get();
		new AlertDialogManager().showAlertDialog(act, null, "msg2", null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Thread t = new Thread(() -> new AlertDialogManager().showAlertDialog(act, "", "msg3", true));
		t.start(); t.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void serverRegister() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("userid", "1").commit();
		GCMActivity.IMEINO = "imei1";
		ServerUtilities.register(c, "imei1", GCMActivity.email, "reg-1");
		assertTrue(GCMRegistrar.isRegisteredOnServer(c));
		System.out.println("pushes: " + Backend.shared().takePushes("reg-1"));
		new GCMActivity(c).Register("imei1");
	}

	@Test
	public void geocode() throws Exception {
		System.out.println("geocode task: " + new GetLatLngFromAddress(RuntimeEnvironment.getApplication()).execute("Koramangala").get());
		LatLng l = new GetLatLngFromAddress(RuntimeEnvironment.getApplication()).getLatLngFromGoogle("Koramangala, Bangalore");
		System.out.println("geocode: " + l);
	}

	@Test
	public void userHome() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userid", "1").commit();
		UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.left_drawer);
		for (int i = 0; i < l.getCount(); i++) {
			shadowOf(l).performItemClick(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("user " + i + ": " + a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		}
	}

	@Test
	public void driverHome() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userid", "1").commit();
		ServiceProviderActivity a = Robolectric.buildActivity(ServiceProviderActivity.class).setup().get();
		assertNotNull(com.taldavo.carpooling.Utils.locationupdaterintent);
		System.out.println("service: " + shadowOf(a).getNextStartedService());
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		System.out.println("alarm: " + shadowOf(am).getNextScheduledAlarm());
		ListView l = (ListView) a.findViewById(R.id.left_drawer);
		for (int i = 0; i < l.getCount(); i++) {
			if (i == 2) continue;
			shadowOf(l).performItemClick(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("driver " + i + ": " + a.getSupportFragmentManager().findFragmentById(R.id.content_frame) + " started " + shadowOf(a).getNextStartedActivity());
		}
		Bundle b = new Bundle();
		ArrayList<LatLng> pts = new ArrayList<LatLng>();
		pts.add(new LatLng(1, 2)); pts.add(new LatLng(3, 4));
		b.putSerializable("latitude", pts);
		ViewSelectedRoute v = new ViewSelectedRoute();
		v.setArguments(b);
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, v).addToBackStack("x").commit();
		shadowOf(Looper.getMainLooper()).idle();
		ViewSelectedRoute v2 = new ViewSelectedRoute();
		v2.setArguments(new Bundle());
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, v2).commit();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
