/*
 * Exercises the data client's asynchronous calls against the stub school server. Each call takes a
 * callback. The test stores the result in an AtomicReference and polls until it is set. setUp
 * writes the server's address and key into preferences before init, so requests go there unless a
 * test changes the preferences. For pupil logout, the pupil's own login result supplies them
 * instead.
 */
package com.calvirix.parentapp.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvirix.parentapp.TestSupport;
import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.model.LoginResult;
import com.calvirix.parentapp.model.Student;
import com.calvirix.parentapp.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class DataClientTest {
    SchoolServer server;
    DataClient client;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        PreferenceUtil.setServerAddress(server.baseUrl());
        PreferenceUtil.setAuthToken(server.apiKey());
        client = DataClient.init(ParentLinkApplication.getApp());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void driverDeviceLoginAndLogoutHandOnTheServersStatus() {
        AtomicReference<DataClient.WliStatus> login = new AtomicReference<>();
        AtomicReference<DataClient.WliStatus> logout = new AtomicReference<>();
        // DRV-17 is expected to succeed and DRV-99 to get "Error", so the callbacks receive the
        // server's verdict per driver rather than a fixed value.
        client.loginDriverDevice("DRV-17", "device-1", login::set);
        client.logoutDriverDevice("DRV-99", "device-1", logout::set);
        TestSupport.await(() -> login.get() != null && logout.get() != null);
        assertEquals("success", login.get().wli_status);
        assertEquals("Error", logout.get().wli_status);
    }

    @Test
    public void pupilLogoutUsesThePupilsOwnServerAndKey() {
        // The shared address is replaced by one the tests treat as unreachable. Success therefore
        // shows the request used the pupil's own Domain and APIKey.
        PreferenceUtil.setServerAddress("http://127.0.0.1:9");
        Student student = new Student();
        student.CardId = "1001";
        student.LoginResult = new LoginResult();
        student.LoginResult.Domain = server.baseUrl();
        student.LoginResult.APIKey = server.apiKey();
        AtomicReference<DataClient.LogoutStatus> status = new AtomicReference<>();
        client.logoutStudent(student, status::set);
        TestSupport.await(() -> status.get() != null);
        assertEquals(DataClient.LogoutStatus.SUCCESS, status.get().status);
    }

    @Test
    public void alertNoteIsSentEncodedAndKeptByTheServer() {
        AtomicReference<DataClient.WliStatus> status = new AtomicReference<>();
        // sendNote answers true at once; the server's status arrives later through the callback.
        assertTrue(client.sendNote(501, "on time & safe", status::set));
        TestSupport.await(() -> status.get() != null);
        assertEquals("success", status.get().wli_status);
        // The text holds a literal '&' and spaces. The server keeping it whole shows those
        // characters were encoded on the way.
        assertEquals("on time & safe", server.alertNotes(501).get(0));
    }

    @Test
    public void failedRequestFallsBackToAnErrorStatus() {
        AtomicReference<DataClient.WliStatus> refused = new AtomicReference<>();
        AtomicReference<DataClient.WliStatus> unreachable = new AtomicReference<>();
        // A wrong key makes the server refuse the note, and the unreachable address below makes
        // the login fail outright. Both must still reach the callback, as an "Error" status.
        PreferenceUtil.setAuthToken("wrong-key");
        client.sendNote(501, "late", refused::set);
        TestSupport.await(() -> refused.get() != null);
        PreferenceUtil.setServerAddress("http://127.0.0.1:9");
        client.loginDriverDevice("DRV-17", "device-1", unreachable::set);
        TestSupport.await(() -> unreachable.get() != null);
        assertEquals("Error", refused.get().wli_status);
        assertEquals("Error", unreachable.get().wli_status);
        // The refused note must not have been stored by the server.
        assertFalse(server.alertNotes(501).contains("late"));
    }
}
