/*
 * Holds one text in five languages and returns the one matching the app language. The language is
 * chosen once per instance, from the preference or, if that is unset, from the device language.
 */
package app.core.model;

import android.content.Context;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedText {
    public String textHe;
    public String textEn;
    public String textEs;
    public String textAr;
    public String textRu;
    public int id;

    public String language = "";

    public LocalizedText(String text) {
        textHe = text;
        textEn = text;
        textEs = text;
        textAr = text;
        textRu = text;
        id = -1;
    }

    /**
     * A missing key stops parsing. It leaves that text and the later ones null, and id at 0.
     */
    public LocalizedText(JSONObject json, int id) {
        try {
            this.textHe = json.getString("he");
            this.textEn = json.getString("en");
            this.textEs = json.getString("es");
            this.textAr = json.getString("ar");
            this.textRu = json.getString("ru");
            this.id = id;
        } catch (JSONException ignored) {}
    }

    public String getText(Context context) {
        if (language.isEmpty()) {
            language = SSEService.SseUtils.getPreferences(context).getString(context.getString(R.string.langPref), "");
            if (language.isEmpty()) {
                language = SSEService.SseUtils.getLanguageCode(context);
            }
        }
        boolean en = language.equals(context.getString(R.string.englishCode));
        boolean ru = language.equals(context.getString(R.string.russianCode));
        boolean ar = language.equals(context.getString(R.string.arabicCode));
        boolean es = language.equals(context.getString(R.string.spanishCode));
        if (en) return textEn;
        if (ru) return textRu;
        if (ar) return textAr;
        if (es) return textEs;
        // Checks run in the order English, Russian, Arabic, Spanish, and any unmatched code
        // returns the Hebrew text.
        return textHe;
    }
}
