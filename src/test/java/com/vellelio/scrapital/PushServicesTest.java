package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vellelio.scrapital.services.FirebaseInstanceIDService;
import com.vellelio.scrapital.state.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackEnd;

/** The push services, started as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    @Before
    public void setUp() {
        TestBackEnd.start();
    }

    @Test
    public void aNewDeviceTokenIsSentToTheServer() throws Exception {
        TestBackEnd.post("registro", "register_username", "ana1", "register_email", "ana@example.org", "register_password", "secreto123");
        JSONObject login = TestBackEnd.post("login", "email", "ana1", "password", "secreto123");
        AppState.getInstance().setUserId(login.getString("id_user"));

        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(FirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        TestBackEnd.settle();

        assertEquals(FirebaseInstanceId.getInstance().getToken(), BackEnd.firebaseId(login.getInt("id_user")));
    }
}
