/*
 * Lists sound choices for a ringtone picker as rows with a radio button, a label and an optional
 * description. names and uris are parallel arrays indexed by row position, and only the row at
 * selectedIndex is checked. The radio button is neither clickable nor focusable, so taps go to the
 * list row. The description marks the preference's default sound, or on the custom sound row says
 * whether a local file is set.
 */
package app.alerts.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;

public class RingtoneOptionsAdapter extends BaseAdapter {
    public final String[] names;
    public final Uri[] uris;
    /**
     * -1 checks no row.
     */
    public int selectedIndex = -1;
    public final RingtonePreference preference;
    public String customSoundPath = "";
    public final Context context;

    public RingtoneOptionsAdapter(Context context, String[] names, Uri[] uris, int selectedIndex, RingtonePreference preference, String customSoundPath) {
        this.context = context;
        this.names = names;
        this.uris = uris;
        this.selectedIndex = selectedIndex;
        this.preference = preference;
        this.customSoundPath = customSoundPath;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        return names[i];
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, final View view, final ViewGroup parent) {
        View v = view;
        if (v == null)
            v = LayoutInflater.from(context).inflate(R.layout.soundpicker_sound, parent, false);

        RadioButton radioButton = (RadioButton) v.findViewById(R.id.radioButton);
        TextView textView = (TextView) v.findViewById(R.id.label);
        TextView descriptionView = (TextView) v.findViewById(R.id.description);

        textView.setText(names[position]);
        // Set on every bind because rows are recycled.
        radioButton.setChecked(position == selectedIndex);
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        // The custom sound row is recognised by its label equalling the customSoundTitle string,
        // not by its position.
        if (!context.getString(R.string.customSoundTitle).equals(names[position])) {
            if (preference == null) {
                descriptionView.setVisibility(TextView.GONE);
                return v;
            }

            // uris is read at the same position as names, so it must be at least as long for every
            // non-custom row.
            Uri uri = uris[position];
            // The default label shows only on the row whose uri equals the preference's raw uri
            // for its default sound.
            if (preference.defaultSound == null || uri == null || !preference.getRawUri(preference.defaultSound).equals(uri)) {
                descriptionView.setVisibility(TextView.GONE);
                return v;
            } else {
                descriptionView.setVisibility(TextView.VISIBLE);
                descriptionView.setText(context.getString(R.string.defaultSoundDescription));
            }
        } else {
            descriptionView.setVisibility(TextView.VISIBLE);
            // An empty path, or one that RingtonePreference.hasLocalFile rejects, prompts the user
            // to pick a file; otherwise the customSoundDescription text is shown.
            if (customSoundPath.isEmpty() || !RingtonePreference.hasLocalFile(context, customSoundPath))
                descriptionView.setText(context.getString(R.string.tapToSelectCustomSound));
            else
                descriptionView.setText(context.getString(R.string.customSoundDescription));
        }
        return v;
    }
}
