// Stand-in for the app's backend: operator content (app
// version, terms texts, notices, popup notices) and the Q&A board.
package com.weldeno.talk.server;

import com.weldeno.talk.server.Store.Notice;
import com.weldeno.talk.server.Store.Popup;
import com.weldeno.talk.server.Store.Qna;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class SettingsApi {

    private SettingsApi() {
    }

    static void routes(Map<String, Http.Endpoint> m, Store st) {
        m.put("versionCheck.json", q -> {
            JSONObject v = st.versions.get(q.s("market_type") + "/" + q.s("app_type"));
            if (v == null) return Http.result("00");
            return Http.put(Http.ok(), "app_version", Integer.parseInt(String.valueOf(v.get("app_version"))),
                    "use_yn", v.get("use_yn"), "app_url", v.get("app_url"));
        });
        m.put("yk.do", q -> {
            String text = st.terms.get(q.s("mode"));
            return Http.put(Http.result(text == null ? "00" : "01"), "yk", text);
        });
        m.put("noticeList.json", q -> {
            List<Notice> all = new ArrayList<>(st.notices);
            all.sort(Comparator.comparing((Notice n) -> n.reg_date).reversed());
            List<JSONObject> rows = new ArrayList<>();
            for (Notice n : all) rows.add(Http.obj("seq", String.valueOf(n.seq), "title", n.title, "view_cnt", n.view_cnt, "reg_date", Store.fmt(n.reg_date)));
            return Http.list("result", rows);
        });
        m.put("getNotice.json", q -> {
            for (Notice n : st.notices) {
                if (n.seq == q.i("seq", -1)) {
                    n.view_cnt++;
                    return Http.put(Http.ok(), "title", n.title, "memo", n.memo, "reg_date", Store.fmt(n.reg_date), "view_cnt", n.view_cnt);
                }
            }
            return Http.result("00");
        });
        m.put("getAppNotice.json", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Popup p : st.popups) {
                if (rows.size() < 2 && (p.app_type.isEmpty() || p.app_type.equals(q.s("app_type"))) && (p.gender.isEmpty() || p.gender.equals(q.s("gender")))) {
                    rows.add(Http.obj("seq", String.valueOf(p.seq), "popup_file", p.popup_file, "pop_size", p.pop_size));
                }
            }
            return Http.list("result", rows);
        });
        m.put("getAppNoticeView.json", q -> {
            for (Popup p : st.popups) {
                if (p.seq == q.i("seq", -1)) {
                    return Http.put(Http.ok(), "dataMap", Http.obj("seq", String.valueOf(p.seq), "popup_file", p.popup_file, "pop_size", p.pop_size));
                }
            }
            return Http.result("00");
        });
        m.put("insertQna.do", q -> {
            if (st.user(q.s("user_id")) == null || q.s("question").isEmpty()) return Http.fail("0001");
            Qna a = new Qna();
            a.seq = st.next();
            a.user_id = q.s("user_id");
            a.question = q.s("question");
            st.qnas.add(a);
            return Http.ok();
        });
        m.put("qandaList.json", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = st.qnas.size() - 1; i >= 0; i--) {
                Qna a = st.qnas.get(i);
                if (!a.user_id.equals(q.s("user_id"))) continue;
                rows.add(Http.obj("seq", String.valueOf(a.seq), "user_id", a.user_id, "question", a.question, "answer", a.answer,
                        "read_yn", a.read_yn, "question_date", a.question_date, "answer_date", a.answer_date));
            }
            return Http.list("result", rows);
        });
    }
}
