package org.braledex.i18n;

import java.util.Locale;

/**
 * A message formatted for the default locale, either from a {@link LocalizableMessageDescriptor} or from a raw
 * printf-style format.
 */
public final class LocalizableMessage implements CharSequence {
    private final String text;

    LocalizableMessage(final String text) {
        this.text = text;
    }

    /**
     * Creates a message from a printf-style format and its arguments, with no resource bundle behind it.
     *
     * @param format
     *            The printf-style format.
     * @param args
     *            The arguments of the format.
     * @return The message.
     */
    public static LocalizableMessage raw(final CharSequence format, final Object... args) {
        return new LocalizableMessage(args.length == 0 ? format.toString() : format(format.toString(), args));
    }

    static String format(final String format, final Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
