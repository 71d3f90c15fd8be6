package org.braledex.i18n.slf4j;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A logger of localizable messages, backed by an SLF4J logger. Debug messages are printf-style formats.
 */
public final class LocalizedLogger {
    private final Logger logger;

    LocalizedLogger(final String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    /**
     * Logs a debug message formatted printf-style.
     *
     * @param format
     *            The printf-style format.
     * @param args
     *            The arguments of the format.
     */
    public void debug(final String format, final Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(LocalizableMessage.raw(format, args).toString());
        }
    }

    /**
     * Logs an exception at debug level.
     *
     * @param cause
     *            The exception.
     */
    public void debugException(final Throwable cause) {
        logger.debug(cause.toString(), cause);
    }

    /**
     * Logs an info message.
     *
     * @param <T1>
     *            The type of the first argument.
     * @param descriptor
     *            The message descriptor.
     * @param a1
     *            The first argument.
     */
    public <T1> void info(final Arg1<T1> descriptor, final T1 a1) {
        if (logger.isInfoEnabled()) {
            logger.info(descriptor.get(a1).toString());
        }
    }

    /**
     * Logs an info message.
     *
     * @param <T1>
     *            The type of the first argument.
     * @param <T2>
     *            The type of the second argument.
     * @param descriptor
     *            The message descriptor.
     * @param a1
     *            The first argument.
     * @param a2
     *            The second argument.
     */
    public <T1, T2> void info(final Arg2<T1, T2> descriptor, final T1 a1, final T2 a2) {
        if (logger.isInfoEnabled()) {
            logger.info(descriptor.get(a1, a2).toString());
        }
    }

    /**
     * Logs a warning message with its cause.
     *
     * @param descriptor
     *            The message descriptor.
     * @param cause
     *            The cause of the warning.
     */
    public void warn(final Arg0 descriptor, final Throwable cause) {
        if (logger.isWarnEnabled()) {
            logger.warn(descriptor.get().toString(), cause);
        }
    }

    /**
     * Logs a warning message.
     *
     * @param <T1>
     *            The type of the first argument.
     * @param descriptor
     *            The message descriptor.
     * @param a1
     *            The first argument.
     */
    public <T1> void warn(final Arg1<T1> descriptor, final T1 a1) {
        if (logger.isWarnEnabled()) {
            logger.warn(descriptor.get(a1).toString());
        }
    }

    /**
     * Logs a warning message.
     *
     * @param <T1>
     *            The type of the first argument.
     * @param <T2>
     *            The type of the second argument.
     * @param descriptor
     *            The message descriptor.
     * @param a1
     *            The first argument.
     * @param a2
     *            The second argument.
     */
    public <T1, T2> void warn(final Arg2<T1, T2> descriptor, final T1 a1, final T2 a2) {
        if (logger.isWarnEnabled()) {
            logger.warn(descriptor.get(a1, a2).toString());
        }
    }

    /**
     * Logs an error message.
     *
     * @param message
     *            The message.
     */
    public void error(final LocalizableMessage message) {
        logger.error(message.toString());
    }

    /**
     * Logs an error message with its cause.
     *
     * @param descriptor
     *            The message descriptor.
     * @param cause
     *            The cause of the error.
     */
    public void error(final Arg0 descriptor, final Throwable cause) {
        logger.error(descriptor.get().toString(), cause);
    }
}
