package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScratchTest {
    @Test
    public void posts() throws Exception {
        boot();
        for (String ep : new String[]{"updateToken.do", "getFcmCnt.json", "updateToken.do", "updateUserGps.do", "updateToken.do"}) {
            for (String fcm : new String[]{"abc", "fcm-c71ceb6c-70a4-406f-b155-d16507e7ae66"}) {
                long t = System.currentTimeMillis();
                okhttp3.OkHttpClient c = new okhttp3.OkHttpClient();
                okhttp3.RequestBody b = new okhttp3.FormBody.Builder().add("fcm_token", fcm).add("user_id", "u1").build();
                String r;
                try (okhttp3.Response resp = c.newCall(new okhttp3.Request.Builder().url("https://chat-service.example/api/talk/" + ep).post(b).build()).execute()) {
                    r = resp.body().string();
                } catch (Exception e) { r = e.toString(); }
                System.out.println("POST " + ep + " " + fcm.length() + " " + (System.currentTimeMillis() - t) + " " + r);
            }
        }
    }
}
