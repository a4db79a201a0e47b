/*
 * Wraps a threat code in the range 0..9 and maps it to a localized name and to a display color
 * built from a hue. Equality and hashing use the code alone.
 */
package app.core.model;

import android.content.Context;
import android.graphics.Color;

import com.tordelix.tzevaadom.R;

import java.util.Objects;

public class ThreatType {

    public final int type;

    public ThreatType(int type) {
        // Out-of-range codes become 8; -1 and 12 both give 8, so every later branch sees only
        // 0..9.
        if (type < 0 || type > 9) {
            type = 8;
        }
        this.type = type;
    }

    /**
     *
     * Map threat int to something readable.
     *
     * @return a readable threat name
     */
    public String getName(Context context) {
        int nameId;
        if (this.type == 0) nameId = R.string.type0;
        else if (this.type == 1) nameId = R.string.type1;
        else if (this.type == 2) nameId = R.string.type2;
        else if (this.type == 3) nameId = R.string.type3;
        else if (this.type == 4) nameId = R.string.type4;
        else if (this.type == 5) nameId = R.string.type5;
        else if (this.type == 6) nameId = R.string.type6;
        else if (this.type == 7) nameId = R.string.type7;
        else if (this.type == 8) return context.getString(R.string.type8);
        else if (this.type == 9) nameId = R.string.type9;
        else return context.getString(R.string.type8);

        return context.getString(nameId);
    }

    /**
     * Map threat int to color based on hue
     * @return Threat's color
     */
    public int getColor() {
        // hue is a value between 0 and 360
        float hue = this.getHue();
        // Saturation and value are always full, so types differ only by hue. Types 0, 8 and 9
        // share hue 0 and therefore the same red.
        return Color.HSVToColor(new float[] { hue, 1.f, 1.f });
    }

    public float getHue() {
        switch (this.type) {
            case 1:
                return 280.f;
            case 2:
                return 50.f;
            case 3:
                return 140.f;
            case 4:
                return 210.f;
            case 5:
                return 25.f;
            case 6:
            // Types 6 and 7 share one hue and therefore one color.
            case 7:
                return 310.f;
            default: // 0, 8, and 9
                return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ThreatType.class != o.getClass()) return false;
        ThreatType that = (ThreatType) o;
        // Instances with the same stored code are equal, so an out-of-range input equals
        // ThreatType(8).
        return this.type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}
