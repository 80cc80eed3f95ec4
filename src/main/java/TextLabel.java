/**
 * Holds text with an integer id and x/y offsets starting at zero.
 */
class TextLabel {

    public int id;
    public int offsetY;
    public int offsetX;

    public String text;

    public TextLabel(int mId, String mText) {

        text = mText;
        id = mId;
        offsetX = offsetY = 0;
    }

}
