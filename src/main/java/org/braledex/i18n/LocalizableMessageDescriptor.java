package org.braledex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Message descriptors: each finds the printf-style format of its message under its key in a resource bundle, and
 * formats it with a fixed number of arguments. {@code Arg0} takes none, {@code Arg1} takes one, and so on.
 */
public final class LocalizableMessageDescriptor {

    /** Prevent instantiation. */
    private LocalizableMessageDescriptor() {
    }

    private abstract static class Descriptor {
        private final Class<?> owner;
        private final String resourceName;
        private final String key;

        Descriptor(final Class<?> owner, final String resourceName, final String key) {
            this.owner = owner;
            this.resourceName = resourceName;
            this.key = key;
        }

        final LocalizableMessage message(final Object... args) {
            final String format = ResourceBundle.getBundle(resourceName, Locale.getDefault(), owner.getClassLoader())
                    .getString(key);
            return new LocalizableMessage(LocalizableMessage.format(format, args));
        }
    }

    /** A message which takes no argument. */
    public static final class Arg0 extends Descriptor {
        /**
         * Creates a new message descriptor.
         *
         * @param owner
         *            The class which holds the descriptor.
         * @param resourceName
         *            The base name of the resource bundle holding the message.
         * @param key
         *            The key of the message in the resource bundle.
         * @param ordinal
         *            The ordinal of the message among those of its owner.
         */
        public Arg0(final Class<?> owner, final String resourceName, final String key, final int ordinal) {
            super(owner, resourceName, key);
        }

        /**
         * Returns the message.
         *
         * @return The message.
         */
        public LocalizableMessage get() {
            return message();
        }

        @Override
        public String toString() {
            return get().toString();
        }
    }

    /**
     * A message which takes one argument.
     *
     * @param <T1>
     *            The type of the first argument.
     */
    public static final class Arg1<T1> extends Descriptor {
        /**
         * Creates a new message descriptor.
         *
         * @param owner
         *            The class which holds the descriptor.
         * @param resourceName
         *            The base name of the resource bundle holding the message.
         * @param key
         *            The key of the message in the resource bundle.
         * @param ordinal
         *            The ordinal of the message among those of its owner.
         */
        public Arg1(final Class<?> owner, final String resourceName, final String key, final int ordinal) {
            super(owner, resourceName, key);
        }

        /**
         * Returns the message formatted with the provided argument.
         *
         * @param a1
         *            The first argument.
         * @return The message.
         */
        public LocalizableMessage get(final T1 a1) {
            return message(a1);
        }
    }

    /**
     * A message which takes two arguments.
     *
     * @param <T1>
     *            The type of the first argument.
     * @param <T2>
     *            The type of the second argument.
     */
    public static final class Arg2<T1, T2> extends Descriptor {
        /**
         * Creates a new message descriptor.
         *
         * @param owner
         *            The class which holds the descriptor.
         * @param resourceName
         *            The base name of the resource bundle holding the message.
         * @param key
         *            The key of the message in the resource bundle.
         * @param ordinal
         *            The ordinal of the message among those of its owner.
         */
        public Arg2(final Class<?> owner, final String resourceName, final String key, final int ordinal) {
            super(owner, resourceName, key);
        }

        /**
         * Returns the message formatted with the provided arguments.
         *
         * @param a1
         *            The first argument.
         * @param a2
         *            The second argument.
         * @return The message.
         */
        public LocalizableMessage get(final T1 a1, final T2 a2) {
            return message(a1, a2);
        }
    }

    /**
     * A message which takes three arguments.
     *
     * @param <T1>
     *            The type of the first argument.
     * @param <T2>
     *            The type of the second argument.
     * @param <T3>
     *            The type of the third argument.
     */
    public static final class Arg3<T1, T2, T3> extends Descriptor {
        /**
         * Creates a new message descriptor.
         *
         * @param owner
         *            The class which holds the descriptor.
         * @param resourceName
         *            The base name of the resource bundle holding the message.
         * @param key
         *            The key of the message in the resource bundle.
         * @param ordinal
         *            The ordinal of the message among those of its owner.
         */
        public Arg3(final Class<?> owner, final String resourceName, final String key, final int ordinal) {
            super(owner, resourceName, key);
        }

        /**
         * Returns the message formatted with the provided arguments.
         *
         * @param a1
         *            The first argument.
         * @param a2
         *            The second argument.
         * @param a3
         *            The third argument.
         * @return The message.
         */
        public LocalizableMessage get(final T1 a1, final T2 a2, final T3 a3) {
            return message(a1, a2, a3);
        }
    }
}
