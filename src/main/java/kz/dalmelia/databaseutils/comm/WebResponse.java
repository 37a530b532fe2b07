package kz.dalmelia.databaseutils.comm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's answer, a JSON object: "result" ("ok" or "error"), "errors" (the error text),
 * "data" (the payload; a table is a line a row, fields split by '|') and "packs" (how many packs
 * the table has, 1 when absent).
 */
public class WebResponse {
    private final JSONObject answer;

    public WebResponse(JSONObject answer) {
        this.answer = answer;
    }

    public boolean isOK() {
        return answer.optString("result").equals("ok");
    }

    public String getData() {
        return answer.optString("data");
    }

    public String getError() {
        return answer.optString("errors");
    }

    public int getPackCount() {
        return answer.optInt("packs", 1);
    }

    /**
     * An answer for a request that did not reach the service or got no readable answer.
     */
    static JSONObject failure(String message) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", "error");
            answer.put("errors", "Нет ответа сервиса: " + message);
        } catch (JSONException ignored) {
        }
        return answer;
    }
}
