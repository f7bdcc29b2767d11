package com.tellenor.crossd;

import com.android.volley.Request;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules under the profile jobs: the api.server setting and the server's refusal of following oneself. */
public class ProfileRulesTest extends JobTestBase {

    @Test
    public void serverSettingSendsRequestsToItsServerKeepingPathAndQueryUnsetSendsThemAsWritten() throws Exception {
        User user = newUser("rewritten");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String nobody = "http://127.0.0.1:" + closedPort + "/user/detail";
        assertTrue(get("http://api.sample-host.example/user/detail", user).contains("\"nickname\":\"rewritten\""));
        assertTrue(get(nobody + "?x=1", user).contains("\"nickname\":\"rewritten\""));

        System.clearProperty("api.server");
        try {
            assertTrue(get("http://127.0.0.1:" + server.port() + "/user/detail", user).contains("\"nickname\":\"rewritten\""));
            assertEquals("error", get(nobody, user));
        } finally {
            startServer();
        }
    }

    @Test
    public void serverRefusesFollowingOneself() {
        // the app never sends it: UserActivity stops at a toast and ShareActivity hides the button
        User user = newUser("selfish");
        assertTrue(call("POST", "/friendship/follow", "slave_id", user.id, "master_id", user.id).startsWith("{\"code\":400,"));
        assertTrue(call("GET", "/user/detail", "id", user.id).contains("\"master_count\":0,\"slave_count\":0"));
    }

    /** A GET for the user's detail the way the app sends it; the answer's body or "error". */
    private static String get(String url, User user) {
        String[] answer = new String[1];
        Request<String> request = new BaseRequest(Request.Method.GET, Collections.singletonMap("id", "" + user.id))
                .getRequest(url, response -> answer[0] = response, error -> answer[0] = "error");
        MyRequestQueue.addToRequestQueue(request, "ProfileRulesTest");
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
