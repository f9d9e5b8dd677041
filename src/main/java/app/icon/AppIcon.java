/*
 * Describes an Iconify font: the asset file name plus the Icons enum, each value mapping a key to
 * one character of that font.
 */
package app.icon;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * The app's icon font for Iconify: text such as "{icon-close}" in an IconTextView is drawn with
 * the glyph of that icon from assets/iconfont.ttf.
 */
public class AppIcon implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconfont.ttf";
    }

    @Override
    public Icon[] characters() {
        return Icons.values();
    }

    public enum Icons implements Icon {
        /** a left-pointing angle */
        icon_back('\u2039'),
        /** a multiplication x */
        icon_close('\u2715');

        private final char character;

        Icons(char character) {
            this.character = character;
        }

        @Override
        public String key() {
            // Keys use dashes where constant names have underscores: icon_back becomes icon-back,
            // matching {icon-back} in text.
            return name().replace('_', '-');
        }

        @Override
        public char character() {
            return character;
        }
    }
}
