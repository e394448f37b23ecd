/*
 * Describes one colour as its packed int and its red, green and blue components, built either from
 * a colour int or from a three-element HSV array. Both constructors split the colour into
 * components with splitRgb and also compute the padded, hex and HSV forms through the helper
 * methods. Instances order by red, then green, then blue. Components start at -1 and stay there
 * when the HSV constructor gets an array of the wrong length.
 */
package app.util;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class ColorInfo implements Comparable<ColorInfo>
{
    @Override
    public int compareTo(@NotNull ColorInfo other) {
        // Components are 0 to 255, so the weighted sum keeps them in separate decimal ranges: (1,
        // 2, 3) gives 1002003, ordering by red, then green, then blue. Unset components of -1 give
        // -1001001, which sorts before every real colour.
        return Integer.compare((this.red * 1000000 + this.green * 1000 + this.blue), (other.red * 1000000 + other.green * 1000 + other.blue));
    }

    /**
     * Pads to three digits: 7 becomes 007, 42 becomes 042, and 255 stays 255.
     */
    public final String padThree(int num) {
        if (num < 10) {
            return("00" + num);
        } else if (num < 100) {
            return("0" + num);
        } else return(String.valueOf(num));
    }

    @NotNull
    public final String toUpperHex( int color )
    {
        // Leading zeros are dropped, so opaque red 0xFFFF0000 gives FFFF0000, but 0x0000FF00 gives
        // FF00.
        return Integer.toHexString( color ).toUpperCase( Locale.ROOT);
    }

    @NotNull
    public final HashMap<String, Object> toHsvMap()
    {
        float[] hsv = new float[3];
        Color.colorToHSV(colorInt, hsv);
        HashMap<String, Object> hashMap = new HashMap<>(2);
        float[] hsvFloats = new float[3];
        int[] hsvInts = new int[3];
        // hue as whole degrees, saturation and value truncated to two decimals
        hsvInts[0] = (int) hsv[0];
        hsvFloats[0] = hsvInts[0];
        // Truncates rather than rounds: a saturation of 0.456 becomes 45 here and 0.45 below.
        hsvInts[1] = (int) (hsv[1] * 100.0F);
        hsvFloats[1] = hsvInts[1] / 100.0F;
        hsvInts[2] = (int) (hsv[2] * 100.0F);
        hsvFloats[2] = hsvInts[2] / 100.0F;
        // Both arrays go into the map under fixed keys, and callers pick the int or the float form
        // by key.
        hashMap.put("HSV_INT_KEY", hsvInts);
        hashMap.put("HSV_FLOAT_KEY", hsvFloats);
        return hashMap;
    }

    public ColorInfo( int colorInt)
    {
        super();
        this.colorInt = colorInt;
        toUpperHex( colorInt);
        int[] rgb = splitRgb( colorInt);
        red = rgb[0];
        green = rgb[1];
        blue = rgb[2];
        padThree( red);
        padThree( green);
        padThree( blue);
        Object hsv = toHsvMap().get("HSV_INT_KEY");
        if (hsv != null)
        {
            // the HSV components are read but not kept
            int[] hsvInts = (int[]) hsv;
            int hue = hsvInts[0];
            int saturation = hsvInts[1];
            int value = hsvInts[2];
        }
    }

    public ColorInfo( @NotNull float[] colorHsv)
    {
        super();
        // An array of any other length leaves colorInt at 0 and the components at -1.
        if (colorHsv.length == 3)
        {
            // result[0] is 0 on success, result[1] holds the converted color
            int[] result = new int[2];
            if (colorHsv.length != 0 && colorHsv.length == 3)
            {
                result[0] = 0;
                // Color.HSVToColor returns a fully opaque colour, so on this path colorInt always
                // carries alpha 0xFF.
                result[1] = Color.HSVToColor( colorHsv);
                colorInt = result[1];
            }
            else
            {
                result[0] = -1;
                result[1] = 0;
            }
            if (result[0] == 0)
            {
                colorInt = result[1];
                int[] rgb = splitRgb( colorInt);
                red = rgb[0];
                green = rgb[1];
                blue = rgb[2];
                padThree( red);
                padThree( green);
                padThree( blue);
                toUpperHex( colorInt);
                Object hsv = toHsvMap().get("HSV_INT_KEY");
                if (hsv != null)
                {
                    // the HSV components are read but not kept
                    int[] hsvInts = (int[]) hsv;
                    int hue = hsvInts[0];
                    int saturation = hsvInts[1];
                    int value = hsvInts[2];
                }
            }
        }
    }

    public int colorInt;
    public int red = -1;
    public int green = -1;
    public int blue = -1;

    @NotNull
    public final int[] splitRgb( int color)
    {
        int[] rgbInts = new int[3];
        // Alpha is masked off, so 0xFF336699 splits into 51, 102 and 153; masking before the shift
        // keeps the sign bit of negative ARGB values out of the result.
        rgbInts[0] = (0xFF0000 & color) >> 16;
        rgbInts[1] = (0xFF00 & color) >> 8;
        rgbInts[2] = color & 0xFF;

        return rgbInts;
    }
}
