package unnamed;

/** One dialog page: a title and its lines, each with a speaker and a character id. */
public final class DialogData
{
    public String title;
    public String[] texts;
    public String[] speakers;
    public int[] characterIds;
    public int[] imageSlots;
    public int lineCount;
    public boolean showing;

    /** Stores the line of part number part (1 after the title) of a page of partsLen parts. */
    public final void addLine(final String speaker, final String text, final String idDigits, final int part, final int partsLen) {
        // The arrays are sized by the first call's partsLen; partsLen 4 gives 3 entries, for parts
        // 1 to 3.
        if (this.texts == null) {
            this.texts = new String[partsLen - 1];
            this.speakers = new String[partsLen - 1];
            this.characterIds = new int[partsLen - 1];
            this.imageSlots = new int[partsLen - 1];
        }
        this.speakers[part - 1] = speaker;
        this.texts[part - 1] = text;
        // idDigits must parse as an int after trimming, or NumberFormatException is thrown.
        this.characterIds[part - 1] = Integer.parseInt(idDigits.trim());
        // lineCount is one less than the array size; partsLen 4 gives 2.
        this.lineCount = partsLen - 2;
    }
}
