/*
 * The text style that a panel draws its texts with: a font and a colour.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextInputField
{
    final Font font;
    final int colour;

    /**
     * Panels draw only the font and colour; the text, background image and maximum length belong
     * to a field that takes input, which no panel does.
     */
    public TextInputField(String text, Image background, Font font, int colour, int maxLength) throws IOException {
        this.font = font;
        this.colour = colour;
    }
}
